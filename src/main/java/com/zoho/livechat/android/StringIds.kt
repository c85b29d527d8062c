/*
 * Re-exports string resource ids under the names of their R.string fields. The values are int ids,
 * not text: resolve one with Context.getString to get the string for the current locale.
 */
package com.zoho.livechat.android

/** Strings. */
object StringIds {
    const val conversation_unavailable = R.string.conversation_unavailable
    const val default_file_extension = R.string.default_file_extension
    const val fileSizeExceeded = R.string.fileSizeExceeded
    const val mobilisten_common_okay = R.string.mobilisten_common_okay
    const val permission_storagedenied = R.string.permission_storagedenied
    const val shareFileQuestion = R.string.shareFileQuestion
    const val slider_submit = R.string.slider_submit
    const val today = R.string.today
    const val transferFailedMessage = R.string.transferFailedMessage
    const val transferInProgressMessage = R.string.transferInProgressMessage
    const val transferNoOnlineUserMessage = R.string.transferNoOnlineUserMessage
    const val typing_indicator_text = R.string.typing_indicator_text
    const val yesterday = R.string.yesterday
}
