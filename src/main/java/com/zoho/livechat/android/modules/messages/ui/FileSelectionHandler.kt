/*
 * Handles a file picked through an Intent: it reads the URI, MIME type and name, checks the size,
 * and then either streams the file to the fragment's upload on the main dispatcher or shows a size
 * alert whose confirmation calls back into the fragment. Any exception along the way is logged and
 * not rethrown.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import android.content.Intent
import com.zoho.livechat.android.utils.ImageUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatFragment.handleActivityResult(data: Intent?) {
    val uri = data?.data
    val mimeType = MobilistenUtil.getMimeType(uri)
    val fileName = ImageUtils.getFileNameFromUri(uri)
    try {
        // A null URI counts as size 0, which fails the size check below and leads to the alert
        // instead of an upload.
        val fileSize = if (uri != null) ChatFragment.getFileSizeFor(this, uri) else 0L
        // Only non-empty files below 50 MB are uploaded
        if (fileSize > 0 && fileSize < 50000000) {
            val inputStream = ChatFragment.openInputStream(this, uri)
            withContext(Dispatchers.Main) {
                ChatFragment.uploadStreamFor(
                    this@handleActivityResult,
                    fileName,
                    mimeType,
                    inputStream,
                    if (uri != null) ChatFragment.getFileSizeFor(this@handleActivityResult, uri) else 0,
                )
            }
        } else {
            withContext(Dispatchers.Main) {
                ChatFragment.showDialogWithListener(
                    this@handleActivityResult,
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog?.dismiss()
                        ChatFragment.onFileSizeAlertConfirmed(this@handleActivityResult)
                    },
                )
            }
        }
    } catch (e: Exception) {
        // Exceptions end here after logging, so a failed read or upload is not reported to the
        // caller.
        LiveChatUtil.log(e)
    }
}
