/*
 * Starts the external activities that supply files for the chat: a system chooser around a given
 * picker intent, and the camera. Both are launched from the host activity, so their results go to
 * the activity under request codes 0 and 1, not to the fragment.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zoho.livechat.android.utils.AppState
import com.zoho.livechat.android.utils.ImageUtils
import java.io.File

internal fun ChatFragment.launchFilePicker(intent: Intent) {
    activity?.let {
        // The chooser lets the user pick which app handles the caller's intent. With no attached
        // activity, nothing is launched.
        it.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0)
    }
}

/** Starts the camera into a file of the app's image folder (result under 1); without the permission, asks for it under 302. */
internal fun ChatFragment.launchCamera() {
    val activity = activity ?: return
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 302)
        return
    }
    val photo = File(ImageUtils.imagesDirectory(), "IMG_${System.currentTimeMillis()}.jpg")
    // The timestamped name keeps each photo distinct. The content URI is kept in AppState so it
    // outlives this call, because the camera writes the image there instead of returning it.
    AppState.imageUri = FileProvider.getUriForFile(activity, activity.packageName + ".siqfileprovider", photo)
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, AppState.imageUri)
    activity.startActivityForResult(intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 1)
}
