package com.zoho.livechat.android.utils

object ImageUtils {

    private fun imagesDirectory(): java.io.File {
        val context = com.zoho.livechat.android.provider.MobilistenInitProvider.applicationContext()!!
        return java.io.File(context.filesDir, "siq_images").apply { mkdirs() }
    }

    /** Copies the stream into the app's image folder under the given name; null without a stream. */
    fun writeImageToFile(stream: java.io.InputStream?, fileName: String): java.io.File? {
        stream ?: return null
        val file = java.io.File(imagesDirectory(), fileName)
        stream.use { input -> java.io.FileOutputStream(file).use { input.copyTo(it) } }
        return file
    }

    /** The name a local copy is kept under: the time, then the original name ("IMG.jpg" when none). */
    fun getFileName(fileName: String?, time: Long): String =
        time.toString() + "_" + (if (fileName.isNullOrBlank()) "IMG.jpg" else fileName)

    fun getFileNameFromUri(uri: android.net.Uri?): String? = MobilistenUtil.getFileName(uri)

    /** The file of that name in the app's image folder, or null when there is none. */
    fun getFileFromDisk(fileName: String?): java.io.File? =
        fileName?.let { java.io.File(imagesDirectory(), it) }?.takeIf { it.exists() }

    /**
     * Writes a copy of the image under the given name, scaled down by powers of two until its
     * longer side is at most 1920 pixels; files that are not images are copied as they are.
     */
    fun checkImageDimension(imageFile: java.io.File?, fileName: String): java.io.File? {
        if (imageFile == null || !imageFile.exists()) return null
        val target = java.io.File(imagesDirectory(), fileName)
        val options = android.graphics.BitmapFactory.Options()
        options.inJustDecodeBounds = true
        android.graphics.BitmapFactory.decodeFile(imageFile.absolutePath, options)
        var sampleSize = 1
        while (maxOf(options.outWidth, options.outHeight) / sampleSize > 1920) {
            sampleSize *= 2
        }
        val bitmap = if (sampleSize > 1) android.graphics.BitmapFactory.decodeFile(imageFile.absolutePath, android.graphics.BitmapFactory.Options().apply { inSampleSize = sampleSize }) else null
        if (bitmap != null) {
            val format = if (fileName.endsWith(".png", true)) android.graphics.Bitmap.CompressFormat.PNG else android.graphics.Bitmap.CompressFormat.JPEG
            java.io.FileOutputStream(target).use { bitmap.compress(format, 90, it) }
        } else {
            imageFile.copyTo(target, true)
        }
        return target
    }

    fun getDimensions(width: Int, height: Int): com.zoho.livechat.android.modules.messages.domain.entities.Message.Attachment.Dimension =
        com.zoho.livechat.android.modules.messages.domain.entities.Message.Attachment.Dimension(width, height)
}
