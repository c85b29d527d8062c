/*
 * Routes activity results for the chat screen by request code. A picked file (code 0) goes to the
 * fragment on the IO dispatcher. Code 301 opens a system chooser for any openable file, and code
 * 302 re-checks the camera permission. Code 1 turns the image at AppState.imageUri into an
 * attachment: loading and the dimension/size check run on IO and hand results back through Ref
 * holders, then the size decides between sending, posting the share-file question, or deleting the
 * file with a toast.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.utils.AppState
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.PermissionUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.TimeUtil
import utils.ObjectUtil
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Only the withContext(Dispatchers.IO) blocks leave the calling dispatcher, so Toast and message
 * calls run where this was called. RESULT_OK is required for codes 0 and 1 but is not checked for
 * 301 or 302.
 */
suspend fun ChatFragment.handleActivityResult(
    requestCode: Int, resultCode: Int, chatFragment: ChatFragment, data: Intent?
) {
    when (requestCode) {
        0 -> {
            if (resultCode == Activity.RESULT_OK) {
                withContext(Dispatchers.IO) {
                    chatFragment.handleActivityResult(data)
                }
            }
        }
        301 -> {
            if (ObjectUtil.isNotNull(chatFragment.chatActivity())) {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                try {
                    // The chooser is launched with request code 0, the code the first branch
                    // handles.
                    chatFragment.chatActivity()?.startActivityForResult(
                        Intent.createChooser(
                            intent, "Select a File to Upload"
                        ), 0
                    )
                } catch (ex: ActivityNotFoundException) {
                    // Reached when no app can handle ACTION_GET_CONTENT, so nothing is launched.
                    Toast.makeText(
                        chatFragment.chatActivity(), "Please install a File Manager.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        302 -> {
            // At API 22 or lower the permission is granted at install time.
            if (ObjectUtil.isNotNull(chatFragment.chatActivity()) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || ContextCompat.checkSelfPermission(
                    requireActivity(), Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED)
            ) {
                refreshMessagesFor(chatFragment)
            } else {
                // This else is also reached when chatActivity() is null. The denial is reported
                // only when the system would not show a rationale; otherwise nothing happens.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    PermissionUtil.onPermissionDenied(Manifest.permission.CAMERA)
                }
            }
        }
        1 -> {
            if (resultCode == Activity.RESULT_OK && ObjectUtil.isNotNull(
                    AppState.imageUri
                )
            ) {
                // Observers of the image URI are told it changed before the file is read from it.
                chatFragment.chatActivity()?.contentResolver?.notifyChange(
                    AppState.imageUri, null
                )
                val imageFile = withContext(Dispatchers.IO) {
                    loadImageFile()
                }
                // Registers the captured file with the media scanner; the completion callback
                // ignores its result.
                MediaScannerConnection.scanFile(
                    context, arrayOf(imageFile?.absolutePath),
                    null
                ) { _, _ -> }
                try {
                    val uriFileName = MobilistenUtil.getFileName(AppState.imageUri)
                    val messageTime = TimeUtil.currentTime()
                    val fileName = imageFile?.name
                    // The Ref holders let checkImageDimensionAndSize return both the checked file
                    // and its byte length from inside the IO block.
                    val size = Ref.LongRef()
                    val file = Ref.ObjectRef<File?>()
                    withContext(Dispatchers.IO) {
                        // If the check yields no file, size stays 0, so the under-limit path below
                        // runs with a null file.
                        checkImageDimensionAndSize(file, imageFile, fileName, messageTime, size)
                    }

                    // Files of 50 MB or more are discarded instead of being sent
                    if (size.element < 50000000L) {
                        // The attachment is sent only when a chat exists and its status is neither
                        // 7 nor 6. The other three cases post the share-file question in different
                        // ways and close the attachment prompt. For example, a 49,999,999-byte
                        // image goes through this check, while 50,000,000 bytes takes the delete
                        // branch.
                        if (getSalesIQChat(chatFragment) == null) {
                            showMessageResource(
                                chatFragment,
                                getString(StringIds.shareFileQuestion),
                                StringIds.shareFileQuestion
                            )
                            finishAttachmentPrompt()
                            updateUi()
                        } else if (getSalesIQChat(chatFragment)?.status == 7) {
                            showMessage(chatFragment, getString(StringIds.shareFileQuestion), StringIds.shareFileQuestion)
                            finishAttachmentPrompt()
                            updateUi()
                        } else if (getSalesIQChat(chatFragment)?.status == 6) {
                            relayMessage(
                                chatFragment,
                                getString(StringIds.shareFileQuestion),
                                StringIds.shareFileQuestion
                            )
                            finishAttachmentPrompt()
                            updateUi()
                        } else {
                            // Here updateUi runs before sending, whereas in the prompt branches it
                            // follows finishAttachmentPrompt.
                            updateUi()
                            sendAttachmentMessage(
                                file.element,
                                uriFileName,
                                size.element,
                                fileName,
                                messageTime
                            )
                        }
                    } else {
                        // The deleted file is the one produced by the dimension check, whose
                        // length gave size.
                        file.element?.delete()
                        Toast.makeText(
                            ZohoLiveChat.getApplicationManager()?.getCurrentContext(),
                            StringIds.fileSizeExceeded,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (ex: Exception) {
                    // Any failure while naming, checking or sending is only logged; the user sees
                    // no message.
                    LiveChatUtil.log(ex)
                }
            }
        }
    }
}
