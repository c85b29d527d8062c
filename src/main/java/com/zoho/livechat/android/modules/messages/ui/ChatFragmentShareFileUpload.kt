/*
 * Turns a picked or recorded file into an outgoing chat message. It takes a ready File or writes
 * the stream to one. It then reads pixel bounds for images and duration for audio or video, picks
 * the message type from the MIME type, and hands everything to the chat view model's sendMessage.
 * It must run in a coroutine because it switches to the main dispatcher to refresh the footer for
 * large files. Nothing is sent if no file results or the chat lacks its chat, visitor or rchat ID.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.UploadFileType
import com.zoho.livechat.android.utils.ImageUtils
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.TimeUtil
import utils.isNotNull

internal suspend fun ChatFragment.shareFileUpload(file : File? = null, messageTime : Long? = null, stream: InputStream? = null, fileName: String? = null, size: Long, mimetype : String?, isVoiceNote: Boolean) : Unit {
    var shareFile = file
    // The same time names the written file and becomes the message's localTime.
    val now = messageTime ?: TimeUtil.getCurrentTime()
    if (shareFile == null && stream.isNotNull()) {
        shareFile = ImageUtils.writeImageToFile(stream!!, ImageUtils.getFileName(fileName, now))
    }
    if (shareFile.isNotNull()) {
        var dimensions: Message.Attachment.Dimension? = null
        // Bounds are read only for images up to 50,000,000 bytes; larger files and non-images get
        // a null dimension.
        if (size <= 50000000L && mimetype?.contains("image") == true) {
            val options = BitmapFactory.Options()
            // Only the header is decoded, so outWidth and outHeight are filled without allocating
            // pixels.
            options.inJustDecodeBounds = true
            options.inInputShareable = false
            options.inPurgeable = true
            options.inPreferredConfig = Bitmap.Config.ALPHA_8
            options.inDither = true
            BitmapFactory.decodeFile(shareFile!!.absolutePath, options)
            val imageHeight = options.outHeight
            val imageWidth = options.outWidth
            dimensions = ImageUtils.getDimensions(imageWidth, imageHeight)
        }
        // Fetch audio/video file duration
        var voiceNoteDuration: Long = -1
        var voiceNoteDurationString: String? = null
        if (mimetype?.contains("video") == true || mimetype?.contains("audio") == true) {
            if (context.isNotNull()) {
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(context, Uri.fromFile(shareFile!!))
                val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                retriever.release()
                // A missing or non-numeric duration leaves -1 and a null string.
                val duration = time?.toLongOrNull() ?: -1L
                if (duration != -1L) {
                    val voiceNoteDurationInTotalSeconds = duration / 1000
                    val voiceNoteDurationInMinutes = voiceNoteDurationInTotalSeconds / 60
                    val voiceNoteDurationInSeconds = voiceNoteDurationInTotalSeconds % 60
                    // Formats as zero-padded mm:ss: 125,000 ms gives 125 s, 2 min 5 s, "02:05".
                    // Minutes are not capped, so 6,000 s gives "100:00".
                    voiceNoteDurationString = "${if (voiceNoteDurationInMinutes >= 10) "" else "0"}$voiceNoteDurationInMinutes:${if (voiceNoteDurationInSeconds >= 10) "" else "0"}$voiceNoteDurationInSeconds"
                    voiceNoteDuration = duration
                }
            }
        }
        // Send the message
        if (getSalesIQChat()?.chid.isNotNull() && getSalesIQChat()?.visitorid.isNotNull() && getSalesIQChat()?.rchatid.isNotNull()) {
            // Checked in order; a null or any other MIME type becomes File.
            val type : Message.Type = when {
                mimetype?.contains("image") == true -> {
                    Message.Type.Image
                }
                mimetype?.contains("video") == true -> {
                    Message.Type.Video
                }
                mimetype?.contains("audio") == true -> {
                    Message.Type.Audio
                }
                else -> {
                    Message.Type.File
                }
            }
            getChatViewModel().sendMessage(
                token = getSalesIQChat()?.convID, chatId = getSalesIQChat()?.chid!!, visitorId = getSalesIQChat()?.visitorid!!, botId = null, messageType = type, replyTo = null,
                localTime = now.toString(),
                meta = Message.Attachment(
                    mimeType = mimetype,
                    name = fileName,
                    size = size,
                    filePath = shareFile!!.absolutePath,
                    dimension = dimensions,
                    author = mimetype
                ),
                extras = Message.Extras(
                    filePath = shareFile.absolutePath,
                    fileName = shareFile.name,
                    fileSize = size,
                    fileType = if (isVoiceNote) UploadFileType.VoiceNote else UploadFileType.Attachment,
                    voiceDuration = voiceNoteDuration,
                    voiceNoteDuration = voiceNoteDurationString,
                ),
                file = shareFile,
                promptFooter = (size >= 50000000L).also { if (it) { withContext(Dispatchers.Main) { refreshFooter() } } }
            )
        }
    }
}
