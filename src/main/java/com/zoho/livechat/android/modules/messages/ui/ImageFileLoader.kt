/*
 * Resolves AppState.imageUri to a File. From API 24 (N) the name is taken from the URI and looked
 * up on disk; below that the URI's path is used directly.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.os.Build
import com.zoho.livechat.android.utils.AppState
import com.zoho.livechat.android.utils.ImageUtils
import java.io.File

internal fun loadImageFile(): File? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        ImageUtils.getFileFromDisk(ImageUtils.getFileNameFromUri(AppState.imageUri))
    } else {
        // Yields null when the URI has no path.
        AppState.imageUri.path?.let { File(it) }
    }
}
