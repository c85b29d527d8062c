package com.zoho.livechat.android.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object ImageUtils {

    /** The app's image folder, made when missing. */
    fun imagesDirectory(): File {
        val context = MobilistenInitProvider.applicationContext()!!
        return File(context.filesDir, "siq_images").apply { mkdirs() }
    }

    /** Copies the stream into the app's image folder under the given name; null without a stream. */
    fun writeImageToFile(stream: InputStream?, fileName: String): File? {
        stream ?: return null
        val file = File(imagesDirectory(), fileName)
        stream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
        return file
    }

    /** The name a local copy is kept under: the time, then the original name ("IMG.jpg" when none). */
    fun getFileName(fileName: String?, time: Long): String =
        time.toString() + "_" + (if (fileName.isNullOrBlank()) "IMG.jpg" else fileName)

    fun getFileNameFromUri(uri: Uri?): String? = MobilistenUtil.getFileName(uri)

    /** The file of that name in the app's image folder, or null when there is none. */
    fun getFileFromDisk(fileName: String?): File? =
        fileName?.let { File(imagesDirectory(), it) }?.takeIf { it.exists() }

    /**
     * Writes a copy of the image under the given name, scaled down by powers of two until its
     * longer side is at most 1920 pixels; files that are not images are copied as they are.
     */
    fun checkImageDimension(imageFile: File?, fileName: String): File? {
        if (imageFile == null || !imageFile.exists()) return null
        val target = File(imagesDirectory(), fileName)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imageFile.absolutePath, options)
        var sampleSize = 1
        while (maxOf(options.outWidth, options.outHeight) / sampleSize > 1920) {
            sampleSize *= 2
        }
        val bitmap = if (sampleSize > 1) BitmapFactory.decodeFile(imageFile.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize }) else null
        if (bitmap != null) {
            val format = if (fileName.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            FileOutputStream(target).use { bitmap.compress(format, 90, it) }
        } else {
            imageFile.copyTo(target, true)
        }
        return target
    }

    fun getDimensions(width: Int, height: Int): Message.Attachment.Dimension =
        Message.Attachment.Dimension(width, height)
}
