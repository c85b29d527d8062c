/*
 * Shares an image with other apps through a chooser, or copies a local image file into the
 * device's public pictures. Both paths take the MIME type from an extension through mimeTypeOf. On
 * API 29 and up, saving inserts a MediaStore row and streams into it. Below that, it writes the
 * file straight into the public pictures folder and has the media scanner index it.
 */
package filehelpers

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/** Hands an image file to other apps (share) or copies it into the device's pictures (save). */
object ImageLoader {

    @JvmStatic
    fun shareFile(context: Context, extension: String, uri: Uri?, file: File?) {
        // A given uri wins. Otherwise the file is exposed under the FileProvider authority of the
        // package name plus ".siqfileprovider", which has to be declared for getUriForFile to
        // succeed. With neither a uri nor a file, nothing is shared.
        val shareUri = uri ?: file?.let { FileProvider.getUriForFile(context, context.packageName + ".siqfileprovider", it) } ?: return
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = mimeTypeOf(extension)
        intent.putExtra(Intent.EXTRA_STREAM, shareUri)
        // Lets the receiving app read the content URI without holding a storage permission of its
        // own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_ACTIVITY_NEW_TASK allows starting the chooser from a context that is not an
        // activity, such as the application.
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Returns the saved image's location: a MediaStore URI from API 29, a file URI below. */
    @JvmStatic
    fun saveFile(context: Context, uri: Uri?, fileName: String, file: File?): Uri? {
        val source = file ?: return null
        // An empty fileName falls back to the source file's own name, so "" with photo.jpg is
        // saved as photo.jpg.
        val name = fileName.ifEmpty { source.name }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
            // The extension is the text after the last dot, so "Photo.JPG" gives "JPG", which
            // mimeTypeOf lowercases to image/jpeg.
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeTypeOf(name.substringAfterLast('.')))
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            // A non-null uri picks the collection to insert into; a failed insert returns null.
            val target = context.contentResolver.insert(uri ?: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
            // use closes both streams even when the copy throws.
            context.contentResolver.openOutputStream(target)?.use { out -> source.inputStream().use { it.copyTo(out) } }
            return target
        }
        @Suppress("DEPRECATION")
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Creates the pictures folder if it is missing. FileOutputStream then overwrites any
        // existing file with the same name.
        directory.mkdirs()
        val target = File(directory, name)
        source.inputStream().use { input -> FileOutputStream(target).use { input.copyTo(it) } }
        // Indexes the new file so gallery apps can list it; no completion callback is needed.
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), null, null)
        return Uri.fromFile(target)
    }

    private fun mimeTypeOf(extension: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.removePrefix(".").lowercase()) ?: "image/*"
}
