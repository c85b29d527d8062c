/*
 * Shows one chat's messages in a reversed RecyclerView: the chat is loaded off the main thread and
 * kept current by three view model flows. onCreate reads the "chid" argument and gets the
 * ChatViewModel, onCreateView builds the view holder and adapter, and onViewCreated loads the
 * chat, starts collecting messages, synced messages and upload progress, marks the chat read and
 * asks for a sync. Message lists are sorted by server time before reaching the adapter, and
 * updateUi derives the title and empty state from the adapter's list. The companion object and
 * ChatActions give other classes the fragment's chat, dialogs, toasts, file sizes and uploads, and
 * the private span classes open URLs as underlined black or accent-coloured text.
 */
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
import utils.ObjectUtil
import java.util.Comparator
import kotlinx.coroutines.flow.FlowCollector
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ChatViewHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ui.activities.ChatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.ChatActionHandler
import listeners.ChatActionListener
import java.io.File
import java.io.InputStream

class ChatFragment : Fragment()

{

    /**
     * Fetched from DataModule on first access rather than when the fragment is constructed.
     */
    private val gson: Gson by lazy { DataModule.getGson() }

    /**
     * Passed to chatViewModel.messages.collect; each emission goes through updateFromViewModel,
     * which skips null lists.
     */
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

        // Each progress item is located by message id; findPosition's result, or -1 when the
        // adapter is gone, decides whether a row is touched, so progress for messages not in the
        // list is dropped.
        fun updateProgress(progressList: List<MessageProgress>)
        {
            progressList.forEach { progressItem ->
                val position: Int = messagesAdapter?.findPosition(progressItem.messageId) ?: -1

                if (position != -1)
                {
                    // The list [Payload.Progress, id, progress] is sent as a payload, which
                    // RecyclerView hands to onBindViewHolder with payloads, so the adapter can
                    // update only the progress part of the row.
                    messagesAdapter?.notifyItemChanged(
                        position,
                        listOf<Any?>(MessagesAdapter.Payload.Progress, progressItem.messageId, progressItem.progress)
                    )
                }
            }
        }
    }

    /**
     * Null until the load in onViewCreated finishes; replaced again after each sync in
     * updateMessages.
     */
    private var salesIQChat: SalesIQChat? = null

    private val onSyncCollector = OnSyncCollector()

    private inner class OnSyncCollector : FlowCollector<ChatViewModel.SyncedMessageData>
    {
        // The emitted SyncedMessageData is not read: the current value of chatViewModel.messages
        // is pushed again with fromSync = true, which also reloads the chat.
        override suspend fun emit(value: ChatViewModel.SyncedMessageData)
        {
            chatViewModel.messages.value?.let { messages ->
                updateMessages(messages, true)
            }
            onMessagesUpdated()
        }
    }

    /**
     * A null list leaves both the adapter and the title untouched.
     */
    private fun updateFromViewModel(list: List<Message>?)
    {
        list?.let {
            updateMessages(it)
            onMessagesUpdated()
        }
    }


    /**
     * Requires salesIQChat to be set, since chid is read with !!; onViewCreated calls it only
     * after its null check. The badge count is reported last, after the local and stored unread
     * counts are reset to 0.
     */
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
        // Any code other than the two named ones, including unknown codes, falls back to
        // transferFailedMessage.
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
        // Looks up the chat by the "chid" argument; onViewCreated falls back to the "conv_id"
        // lookup when this gives null.
        return LiveChatUtil.getChat(attenderName)
    }

    private fun loadChatById(chatId: String): SalesIQChat?
    {
        return LiveChatUtil.getChat(chatId)
    }

    /**
     * Set in onCreate; reading it earlier, e.g. through getChatViewModel, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var chatViewModel: ChatViewModel

    /**
     * Null before onCreateView and after onDestroyView, so every caller goes through ?.
     */
    var messagesAdapter: MessagesAdapter? = null
        private set

    /** The id of the chat the screen was opened for (the "chid" argument). */
    private var attenderName: String? = null

    private var chatViewHolder: ChatViewHolder? = null

    internal val chatActions = ChatActions()

    fun getChatViewModel(): ChatViewModel = chatViewModel

    /**
     * By default returns this fragment's chat; passing another fragment reads that fragment's chat
     * instead.
     */
    fun getSalesIQChat(fragment: ChatFragment = this): SalesIQChat? = fragment.salesIQChat

    /**
     * Null when the fragment is detached or hosted by any other activity.
     */
    fun chatActivity(): ChatActivity? = activity as? ChatActivity

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        attenderName = arguments?.getString("chid")
        // Scoped to this fragment, so the view model outlives view recreation and configuration
        // changes.
        chatViewModel = ViewModelProvider(this)[ChatViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val view = inflater.inflate(R.layout.siq_chat_fragment, container, false)
        val holder = ChatViewHolder(view)
        chatViewHolder = holder
        val adapter = MessagesAdapter(this)
        messagesAdapter = adapter
        // Newest first in the list, drawn from the bottom up.
        holder.messageList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
        holder.messageList.adapter = adapter
        // Any MIME type is accepted, limited to content that can be opened as a stream.
        holder.attachButton.setOnClickListener { launchFilePicker(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)) }
        holder.photoButton.setOnClickListener { launchCamera() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view's lifecycle: this job and every child launched inside it are cancelled
        // when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // Tries the "chid" argument first, then the "conv_id" argument; both failing leaves
            // the chat null.
            salesIQChat = withContext(Dispatchers.IO) { loadChat() ?: arguments?.getString("conv_id")?.let { loadChatFromConvId(it) } }
            // Runs before the null check so the title and empty state are set even without a chat;
            // the title then falls back to getChatId.
            updateUi()
            val chat = salesIQChat
            if (chat == null)
            {
                checkChatAvailability()
                return@launch
            }
            chatViewModel.observeChat(chat.chid)
            // Each collect suspends for as long as the flow is active, so each runs in its own
            // child coroutine; collecting inline would block every later step.
            launch { chatViewModel.messages.collect(messageCollector) }
            launch { chatViewModel.syncedMessages.collect(onSyncCollector) }
            launch { chatViewModel.messageProgress.collect(progressCollector) }
            // Runs only after the null check above, which the !! reads inside markChatAsRead
            // depend on.
            markChatAsRead()
            // Keeps the chat's unread count of 0 in the store.
            withContext(Dispatchers.IO) { syncChatConversation() }
            // The view model is asked to sync only after the conversation sync; results come back
            // through syncedMessages and OnSyncCollector.
            chatViewModel.syncMessages(chat)
        }
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        // Dropped with the view so later updates find null and do nothing instead of touching
        // destroyed views.
        chatViewHolder = null
        messagesAdapter = null
    }

    /** Shows the messages newest first; after a sync the chat is read again from the store. */
    fun updateMessages(messages: List<Message>, fromSync: Boolean = false)
    {
        // Sorted newest first; with the reversed layout, index 0 sits at the bottom. Example:
        // server times 100, 300, 200 become 300, 200, 100, so 300 is drawn lowest. Messages
        // without a server time sort last, at the top.
        messagesAdapter?.updateMessages(messages.sortedWith(MessageServerTimeComparator()))
        if (fromSync)
        {
            // Uses viewLifecycleOwner, so this may only be called while the fragment has a view;
            // otherwise the getter throws IllegalStateException.
            viewLifecycleOwner.lifecycleScope.launch {
                salesIQChat = withContext(Dispatchers.IO) { findChatOrDefault() }
                checkChatAvailability()
                updateUi()
            }
        }
    }

    fun onMessagesUpdated()
    {
        updateUi()
        // Position 0 is the newest message, drawn at the bottom by the reversed layout.
        chatViewHolder?.messageList?.scrollToPosition(0)
    }

    /** The title (the operator of the newest operator message, else the chat's id) and the empty state. */
    fun updateUi()
    {
        val messages = messagesAdapter?.messages.orEmpty()
        // The list is sorted newest first, so this picks the latest message that is neither the
        // visitor's nor of Info type. Example: [visitor "hi", operator "Ann"] gives the title
        // "Ann"; with only visitor messages it gives the chat id.
        activity?.title = messages.firstOrNull { !MessagesAdapter.isVisitor(it) && it.messageType != Message.Type.Info }?.sender ?: getChatId(this)
        chatViewHolder?.emptyLayout?.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Rebinds every row, e.g. once the camera may be used. */
    fun refreshMessagesFor(fragment: ChatFragment)
    {
        // Acts on the given fragment's adapter, not necessarily this one's.
        fragment.messagesAdapter?.notifyDataSetChanged()
    }

    /**
     * All three of these delegate to the given fragment's showToast.
     */
    fun showMessageResource(fragment: ChatFragment, message: String?, resId: Int) = fragment.showToast(message, resId)

    fun showMessage(fragment: ChatFragment, message: String?, resId: Int) = fragment.showToast(message, resId)

    fun relayMessage(fragment: ChatFragment, message: String?, resId: Int) = fragment.showToast(message, resId)

    private fun showToast(message: String?, resId: Int)
    {
        // Returns silently when the fragment is detached.
        val context = context ?: return
        // The text is preferred; resId is resolved only when message is null.
        Toast.makeText(context, message ?: context.getString(resId), Toast.LENGTH_SHORT).show()
    }

    /** Closes what the attachment flow left open: the blocker and the keyboard. */
    fun finishAttachmentPrompt()
    {
        chatViewHolder?.blockerFrame?.visibility = View.GONE
        LiveChatUtil.hideKeyboard(view)
    }

    fun refreshFooter()
    {
        updateUi()
    }

    /** Sends a captured photo; its type comes from the file's extension. */
    suspend fun sendAttachmentMessage(file: File?, uriFileName: String?, size: Long, fileName: String?, messageTime: Long)
    {
        // The extension is lowercased before lookup, so "IMG.JPG" and "img.jpg" both map to
        // image/jpeg. The type is null when the file is null or the extension is unknown.
        val mimeType = file?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.extension.lowercase()) }
        withContext(Dispatchers.IO) {
            // uriFileName wins over fileName when both are given.
            shareFileUpload(file = file, messageTime = messageTime, fileName = uriFileName ?: fileName, size = size, mimetype = mimeType, isVoiceNote = false)
        }
    }

    /** Opens the tapped image in the image viewer, over this screen. */
    private fun openImageViewer(message: Message)
    {
        val arguments = Bundle()
        arguments.putString("chat_id", message.chatId)
        arguments.putString("message_id", message.id)
        arguments.putString("display_name", message.sender)
        arguments.putString("file_name", message.attachment?.fileName)
        // Falls back from server time to client time, then to 0.
        arguments.putLong("time", message.serverTime ?: message.clientTime ?: 0L)
        val viewer = ImageViewerFragment()
        viewer.arguments = arguments
        // Added to the same container as this fragment, on top of it; the back stack entry makes
        // Back remove the viewer.
        parentFragmentManager.beginTransaction().add(id, viewer).addToBackStack(null).commit()
    }

    /** The rows' answers and taps: answers are sent in the chat, media is opened. */
    internal inner class ChatActions : ChatActionHandler, ChatActionListener
    {
        override fun onWidgetResponse(text: String?, type: Message.Type?, value: String?, id: String?)
        {
            // Answers are dropped while no chat is loaded.
            val chat = salesIQChat ?: return
            chatViewModel.sendMessage(
                token = chat.convID, chatId = chat.chid, visitorId = chat.visitorid, text = text,
                replyTo = Message.RespondedMessage(id, text, type, value)
            )
        }

        override fun onImageClick(message: Message?)
        {
            message?.let { openImageViewer(it) }
        }

        override fun onFileOpen(file: File?)
        {
            val context = context ?: return
            file ?: return
            val intent = Intent(Intent.ACTION_VIEW)
            // The authority must match a FileProvider declared under this package name with the
            // ".siqfileprovider" suffix, or getUriForFile throws.
            intent.setDataAndType(FileProvider.getUriForFile(context, context.packageName + ".siqfileprovider", file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()))
            // Lets the receiving app read the content URI without storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try
            {
                startActivity(intent)
            }
            catch (e: ActivityNotFoundException)
            {
                // With no app able to open the file, the error is logged and nothing is shown.
                LiveChatUtil.log(e)
            }
        }
    }

    companion object
    {
        @JvmStatic
        fun getChatId(fragment: ChatFragment): String = fragment.salesIQChat?.chid ?: fragment.attenderName ?: ""

        @JvmStatic
        fun getConvId(fragment: ChatFragment): String? = fragment.salesIQChat?.convID ?: fragment.arguments?.getString("conv_id")

        /** The shown chat; only for screens that have one. */
        fun getSalesIQChat(fragment: ChatFragment): SalesIQChat = checkNotNull(fragment.salesIQChat) { "No chat is shown" }

        @JvmStatic
        fun showDialogFor(fragment: ChatFragment, message: String, buttonText: String, onClick: DialogInterface.OnClickListener, onDismiss: DialogInterface.OnDismissListener)
        {
            // Shows nothing when the fragment is detached; the same holds for the size alert
            // below.
            val context = fragment.context ?: return
            AlertDialog.Builder(context).setMessage(message).setPositiveButton(buttonText, onClick).setOnDismissListener(onDismiss).show()
        }

        /** The size alert: files must be larger than 0 and smaller than 50 MB. */
        @JvmStatic
        fun showDialogWithListener(fragment: ChatFragment, onClick: DialogInterface.OnClickListener)
        {
            val context = fragment.context ?: return
            AlertDialog.Builder(context).setMessage(StringIds.fileSizeExceeded).setPositiveButton(StringIds.mobilisten_common_okay, onClick).show()
        }

        @JvmStatic
        fun onFileSizeAlertConfirmed(fragment: ChatFragment)
        {
            // Hides the blocker and keyboard before refreshing the title and empty state.
            fragment.finishAttachmentPrompt()
            fragment.updateUi()
        }

        /** The size the content provider reports, or the file's length for a file URI; 0 when unknown. */
        @JvmStatic
        fun getFileSizeFor(fragment: ChatFragment, uri: Uri): Long
        {
            // A file URI is measured on disk, and File.length gives 0 for a missing file; any
            // other scheme goes to the content resolver.
            if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path?.let { File(it).length() } ?: 0L
            val resolver = fragment.context?.contentResolver ?: return 0L
            // The cursor is closed by use; an empty cursor, a null size column or a null cursor
            // all give 0.
            return resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else 0L
            } ?: 0L
        }

        @JvmStatic
        fun openInputStream(fragment: ChatFragment, uri: Uri?): InputStream? =
            uri?.let { fragment.context?.contentResolver?.openInputStream(it) }

        // Runs the upload on the IO dispatcher and returns shareFileUpload's result.
        suspend fun uploadStreamFor(fragment: ChatFragment, fileName: String?, mimeType: String?, stream: InputStream?, size: Long) =
            withContext(Dispatchers.IO) {
                fragment.shareFileUpload(stream = stream, fileName = fileName, size = size, mimetype = mimeType, isVoiceNote = false)
            }
    }

    /**
     * Always drawn black and underlined; a tap opens the URL.
     */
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

    /**
     * Uses the accent colour when theming is enabled for the fragment's context and black
     * otherwise; underlined either way, and a tap opens the URL.
     */
    private class ThemedUrlSpan(val url: String,val fragment: ChatFragment): ClickableSpan()
    {
        override fun onClick(widget: View)
        {
            LiveChatUtil.openUrl(url)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // The theme is checked on every draw, so a change in the theme setting shows on the
            // next redraw.
            ds.color = if (ObjectUtil.isThemeEnabled(fragment.context)) {
                ColorUtil.getAccentColor(fragment.context)
            } else {
                Color.BLACK
            }
            ds.isUnderlineText = true
        }
    }

    /**
     * Draws and handles taps exactly as ThemedUrlSpan does.
     */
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

    /**
     * Draws and handles taps exactly as ThemedUrlSpan does.
     */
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

    /**
     * Draws and handles taps exactly as BlackLinkSpan does.
     */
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
        // The arguments are swapped to get descending order; compareValues ranks null below any
        // value, so a message with no server time, or a null message, sorts after all timed ones.
        // Example: times 5 and null give 5 first.
        return compareValues(m2?.serverTime, m1?.serverTime)
    }
}

// Orders messages by server time, newest first.
class ServerTimeComparator : Comparator<Message?>
{
    override fun compare(m1: Message?, m2: Message?): Int
    {
        // Orders exactly as MessageServerTimeComparator does, including null server times sorting
        // last.
        return compareValues(m2?.serverTime, m1?.serverTime)
    }
}
