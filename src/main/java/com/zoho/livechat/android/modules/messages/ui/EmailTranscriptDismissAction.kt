/*
 * A callable that closes the email-transcript dialog, first hiding the soft keyboard for its input
 * field, then dismissing the dialog.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.utils.LiveChatUtil

class EmailTranscriptDismissAction(
    private val input: EditText,
    private val emailInputAlertDialog: AlertDialog
) : () -> Unit {
    override fun invoke() {
        LiveChatUtil.hideKeyboard(input)
        emailInputAlertDialog.dismiss()
    }
}
