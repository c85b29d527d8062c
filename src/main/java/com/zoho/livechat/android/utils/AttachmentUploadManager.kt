/*
 * A single shared instance downloads message attachments on a pool of two threads into
 * filesDir/attachments. It streams each file in 8 KB chunks and writes percent progress to the
 * MessagesRepository. The running set, keyed by message id, blocks duplicate downloads and also
 * answers isInProgress. After the copy, it reads the media duration and stores Message.Extras with
 * the path, name, length and duration. The file is deleted if the copy throws or the repository
 * reports failure. In every outcome, it finally clears the id and sets the progress to null.
 */
package com.zoho.livechat.android.utils

import android.media.MediaMetadataRetriever
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Downloads message attachments into the app's files, reporting their progress and recording each
 * file on its message in the messages repository.
 */
class AttachmentUploadManager private constructor() {
    /**
     * A concurrent set, because ids are added on the caller's thread and removed on pool threads.
     */
    private val running: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * At most two downloads run at once; further calls wait in the executor's queue.
     */
    private val executor = Executors.newFixedThreadPool(2)

    /** Whether the message's attachment is downloading. */
    fun isInProgress(messageId: String?): Boolean = messageId != null && running.contains(messageId)

    /**
     * Downloads [url] into the file [fileName] of the app's "attachments" folder, unless this
     * message's download already runs; a failed download leaves no file.
     */
    fun download(chatId: String, messageId: String, url: String, fileName: String, size: Long) {
        // add returns false when the id is already present, so a second call for the same message
        // returns at once, even with another url.
        if (!running.add(messageId)) return
        executor.execute {
            val repository = MessagesRepository.getInstance(MobilistenInitProvider.application()!!)
            // The given name is used as is, so a file of the same name is overwritten.
            val file = File(File(MobilistenInitProvider.applicationContext()!!.filesDir, "attachments").apply { mkdirs() }, fileName)
            try {
                val connection = LiveChatUtil.getCommonHeaders(URL(url).openConnection() as HttpURLConnection)
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var total = 0L
                        var read = input.read(buffer)
                        while (read != -1) {
                            output.write(buffer, 0, read)
                            total += read
                            // Skipped when size is 0 or unknown. Example: with size 1,000,000,
                            // after 499,712 bytes this reports 49. A body larger than size is
                            // capped at 100, and the Long product cannot overflow Int.
                            if (size > 0) repository.updateMessageProgress(chatId, messageId, (total * 100 / size).toInt().coerceAtMost(100))
                            read = input.read(buffer)
                        }
                    }
                }
                val duration = mediaDuration(file)
                // Minutes are not wrapped into hours: 125,000 ms gives "2:05" and 3,725,000 ms
                // gives "62:05".
                val durationText = if (duration < 0) null else "%d:%02d".format(duration / 60000, duration / 1000 % 60)
                // updateMessageExtras is a suspend call; runBlocking holds this pool thread until
                // it returns.
                val result = runBlocking {
                    repository.updateMessageExtras(chatId, messageId, Message.Extras(file.absolutePath, fileName, file.length(), null, duration, durationText))
                }
                if (!result.isSuccess) file.delete()
            } catch (e: Exception) {
                LiveChatUtil.log(e)
                file.delete()
            } finally {
                // The finally block runs after success and failure alike; null progress marks the
                // message as no longer downloading.
                running.remove(messageId)
                repository.updateMessageProgress(chatId, messageId, null)
            }
        }
    }

    /** The length in ms of an audio or video file; -1 for other files. */
    private fun mediaDuration(file: File): Long = try {
        // setDataSource throws, or extractMetadata gives null, for files that are not media; both
        // cases end as -1.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: -1
        } finally {
            // Released in finally so the retriever is freed even when reading fails.
            retriever.release()
        }
    } catch (e: Exception) {
        -1
    }

    companion object {
        /**
         * Created when the companion is first loaded; getInstance always returns this same object.
         */
        private val instance = AttachmentUploadManager()

        @JvmStatic
        fun getInstance(): AttachmentUploadManager = instance
    }
}
