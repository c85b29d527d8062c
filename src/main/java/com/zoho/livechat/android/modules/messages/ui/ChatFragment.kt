package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.constants.SalesIQConstants
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.notifications.ui.helpers.NotificationsHelper
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.utils.ColorUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.NotificationUtil
import theme.ObjectUtil
import java.util.Comparator
import kotlinx.coroutines.flow.FlowCollector

class ChatFragment : Fragment()

{

    private val gson: Gson by lazy { DataModule.getGson() }

    private val messageCollector = MessagesCollector()

    private inner class MessagesCollector : FlowCollector<List<Message>?>
    {
        override suspend fun emit(value: List<Message>?)
        {
            updateFromViewModel(value)
        }
    }

    private val progressCollector = ProgressCollector()

    private inner class ProgressCollector : FlowCollector<List<MessageProgress>>
    {
        override suspend fun emit(value: List<MessageProgress>)
        {
            updateProgress(value)
        }

        fun updateProgress(progressList: List<MessageProgress>)
        {
            progressList.forEach { progressItem ->
                val position: Int = messagesAdapter?.findPosition(progressItem.messageId) ?: -1

                if (position != -1)
                {
                    messagesAdapter?.notifyItemChanged(
                        position,
                        listOf<Any?>(MessagesAdapter.Payload.Progress, progressItem.messageId, progressItem.progress)
                    )
                }
            }
        }
    }

    private var salesIQChat: SalesIQChat? = null

    private val onSyncCollector = OnSyncCollector()

    private inner class OnSyncCollector : FlowCollector<ChatViewModel.SyncedMessageData>
    {
        override suspend fun emit(value: ChatViewModel.SyncedMessageData)
        {
            chatViewModel.messages.value?.let { messages ->
                updateMessages(messages, true)
            }
            onMessagesUpdated()
        }
    }

    private fun updateFromViewModel(list: List<Message>?)
    {
        list?.let {
            updateMessages(it)
            onMessagesUpdated()
        }
    }


    private suspend fun markChatAsRead()
    {
        ZohoLiveChat.getApplicationManager()?.appContext?.contentResolver?.let {
            CursorUtility.delete(it, ZohoLDContract.Notifications.CONTENT_URI, null, null)
        }
        NotificationUtil.clearChatNotifications(context, salesIQChat!!.chid)
        salesIQChat?.unreadCount = 0
        chatViewModel.updateUnreadCount(salesIQChat!!.chid, 0)
        LiveChatUtil.updateBadgeListener(NotificationsHelper.getBadgeCount())

    }

    private fun showTransferError(errorCode: Int)
    {
        val resID: Int = when (errorCode)
        {
            SalesIQConstants.Error.Codes.NO_ONLINE_USER_IN_DEPARTMENT.code -> StringIds.transferNoOnlineUserMessage
            SalesIQConstants.Error.Codes.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code -> StringIds.transferInProgressMessage
            else -> {  StringIds.transferFailedMessage }
        }
        Toast.makeText(context, getString(resID), Toast.LENGTH_SHORT).show()
    }
 
    private fun loadChat(): SalesIQChat?
    {
        return LiveChatUtil.getChat(attenderName)
    }

    private fun loadChatById(chatId: String): SalesIQChat?
    {
        return LiveChatUtil.getChat(chatId)
    }

    private class BlackLinkSpan(val url: String): ClickableSpan()
    {
        override fun onClick(widget: View)
        {
            LiveChatUtil.openUrl(url)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLACK
            ds.isUnderlineText = true
        }
    }

    private class ThemedUrlSpan(val url: String,val fragment: ChatFragment): ClickableSpan()
    {
        override fun onClick(widget: View)
        {
            LiveChatUtil.openUrl(url)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = if (ObjectUtil.isThemeEnabled(fragment.context)) {
                ColorUtil.getAccentColor(fragment.context)
            } else {
                Color.BLACK
            }
            ds.isUnderlineText = true
        }
    }

    private class ThemedTextLinkSpan(val url: String,val fragment: ChatFragment): ClickableSpan()
    {
        override fun onClick(widget: View)
        {
            LiveChatUtil.openUrl(url)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = if (ObjectUtil.isThemeEnabled(fragment.context)) {
                ColorUtil.getAccentColor(fragment.context)
            } else {
                Color.BLACK
            }
            ds.isUnderlineText = true
        }
    }

    private class ThemedLinkSpan(val url: String,val fragment: ChatFragment): ClickableSpan()
    {
        override fun onClick(widget: View)
        {
            LiveChatUtil.openUrl(url)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = if (ObjectUtil.isThemeEnabled(fragment.context)) {
                ColorUtil.getAccentColor(fragment.context)
            } else {
                Color.BLACK
            }
            ds.isUnderlineText = true
        }
    }

    private class LinkSpan(val url: String): ClickableSpan()
    {
        override fun onClick(widget: View)
        {
            LiveChatUtil.openUrl(url)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLACK
            ds.isUnderlineText = true
        }
    }
}


// Orders messages by server time, newest first.
class MessageServerTimeComparator : Comparator<Message?>
{
    override fun compare(m1: Message?, m2: Message?): Int
    {
        return compareValues(m2?.serverTime, m1?.serverTime)
    }
}

// Orders messages by server time, newest first.
class ServerTimeComparator : Comparator<Message?>
{
    override fun compare(m1: Message?, m2: Message?): Int
    {
        return compareValues(m2?.serverTime, m1?.serverTime)
    }
}
