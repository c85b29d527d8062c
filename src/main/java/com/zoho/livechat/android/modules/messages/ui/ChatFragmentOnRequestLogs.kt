/*
 * Shows the given log lines in a list dialog and, on confirmation, sends them through the chat
 * view model for the current conversation.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import dialogs.ListDialog
import utils.isNotNull

internal fun ChatFragment.onRequestLogs(logs: ArrayList<String>) {
    ListDialog(activity) { dialog: DialogInterface, which: Int ->
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // Sending needs both the visitor and chat IDs; if either is missing, the positive
                // button only dismisses. The conversation ID may be null.
                if (getSalesIQChat()?.visitorid.isNotNull() && getSalesIQChat()?.chid.isNotNull()) {
                    getChatViewModel().sendLogs(
                        visitorId = getSalesIQChat()?.visitorid!!,
                        convId = getSalesIQChat()?.convID,
                        chatId = getSalesIQChat()?.chid!!,
                        logs = logs
                    )
                }
            }
            // The negative button skips sending and falls through to the dismiss below.
            DialogInterface.BUTTON_NEGATIVE -> Unit
            // Any other button leaves the dialog open
            else -> return@ListDialog
        }
        dialog.dismiss()
    }.apply {
        setItems(logs)
        show()
    }
}
