/*
 * Turns the message list into RecyclerView rows. getItemViewType packs the row kind chosen by
 * rowOf and the visitor side into one int. onCreateViewHolder unpacks that int to pick the layout
 * and holder class, and onBindViewHolder fills the holder from the fragment's chat. Progress
 * payloads skip the full bind and only move upload progress. The input-values table lives here so
 * it outlives recycled holders.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.chat.attachments.ArticleViewHolder
import app.chat.attachments.AttachmentViewHolder
import app.chat.attachments.AttachmentViewHolder2
import app.chat.attachments.CardMessageViewHolder
import app.chat.attachments.CardViewHolder
import app.chat.attachments.CardViewHolder2
import app.chat.attachments.CardViewHolder3
import app.chat.attachments.DropdownInputViewHolder
import app.chat.attachments.FileAttachmentViewHolder
import app.chat.attachments.InfoMessageViewHolder
import app.chat.attachments.SliderMessageViewHolder
import app.chat.attachments.TypingIndicatorViewHolder
import app.chat.attachments.WidgetMessageViewHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.launch
import java.util.Hashtable

/**
 * The chat's rows, newest first: one view type a row holder and side, chosen by the message type.
 * A tap on a row that carries a rating opens the feedback dialog.
 */
class MessagesAdapter(private val fragment: ChatFragment) : RecyclerView.Adapter<BaseMessageViewHolder>() {

    enum class Payload { Progress }

    /**
     * Replaced whole by updateMessages; adapter positions index straight into this list.
     */
    internal var messages: List<Message> = emptyList()
        private set

    /** The value typed into an input card, kept across rebinds. */
    private var inputValues: Hashtable<String, String>? = null

    /**
     * Returns the input-values table, which may be null until t sets it.
     */
    fun m(): Hashtable<String, String>? = inputValues

    /**
     * Replaces the table outright; null clears it.
     */
    fun t(values: Hashtable<String, String>?) {
        inputValues = values
    }

    fun updateMessages(messages: List<Message>) {
        this.messages = messages
        // Every row rebinds, since no diff is computed.
        notifyDataSetChanged()
    }

    /**
     * Returns -1 when no message has that id.
     */
    fun findPosition(messageId: String): Int = messages.indexOfFirst { it.id == messageId }

    override fun getItemCount(): Int = messages.size

    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        // There are two view types per row kind: the ordinal times two, plus one for the visitor
        // side. A visitor image maps to Media, ordinal 5, which gives 11.
        return rowOf(message.messageType).ordinal * 2 + if (isVisitor(message)) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMessageViewHolder {
        // Undoes the packing: 11 / 2 = 5 is Media, and 11 % 2 = 1 marks the visitor side.
        val row = Row.values()[viewType / 2]
        val visitor = viewType % 2 == 1
        val view = LayoutInflater.from(parent.context).inflate(row.layout, parent, false)
        // The fragment's chatActions serves as every listener argument the holders take.
        val handler = fragment.chatActions
        val holder = when (row) {
            Row.Info -> InfoMessageViewHolder(view)
            Row.Typing -> TypingIndicatorViewHolder(view, visitor)
            Row.Location -> CardViewHolder(view, visitor)
            Row.Article -> ArticleViewHolder(view, visitor, handler, handler)
            Row.Audio -> AttachmentViewHolder(view, visitor, handler)
            Row.Media -> AttachmentViewHolder2(view, visitor, handler)
            Row.File -> FileAttachmentViewHolder(view, visitor, handler)
            Row.Input -> CardMessageViewHolder(view, visitor, handler, this, handler)
            Row.InputCard -> CardViewHolder2(view, visitor, handler, handler)
            Row.Card -> CardViewHolder3(view, visitor, handler, handler)
            Row.Slider -> SliderMessageViewHolder(view, visitor, handler, Message.Type.WidgetSlider, handler)
            Row.RangeSlider -> SliderMessageViewHolder(view, visitor, handler, Message.Type.WidgetRangeSlider, handler)
            Row.SingleSelection -> WidgetMessageViewHolder(view, visitor, handler, Message.Type.WidgetSingleSelection, handler)
            Row.MultiSelect -> WidgetMessageViewHolder(view, visitor, handler, Message.Type.WidgetMultiSelect, handler)
            Row.Video -> WidgetMessageViewHolder(view, visitor, handler, Message.Type.WidgetVideo, handler)
            Row.Dropdown -> DropdownInputViewHolder(view, visitor, handler, handler)
        }
        // Also sets the base holder's chatActionHandler field to the same handler.
        holder.setChatActionHandler(handler)
        return holder
    }

    override fun onBindViewHolder(holder: BaseMessageViewHolder, position: Int) {
        val message = messages[position]
        // The watcher is detached while bind refills a reused row and reattached afterwards, so it
        // sees only changes made after binding.
        if (holder is CardMessageViewHolder) holder.unwatchInput()
        holder.bind(fragment.getSalesIQChat(), message)
        if (holder is CardMessageViewHolder) holder.watchInput()
        // Only rows whose attachment has a rating get a tap listener. The launch is tied to the
        // fragment's view lifecycle, so it ends when that view is destroyed.
        if (message.attachment?.rating != null) {
            holder.itemView.setOnClickListener {
                fragment.viewLifecycleOwner.lifecycleScope.launch { fragment.handleRatingIconClick(message) }
            }
        }
    }

    /** A payload [Payload.Progress, messageId, progress] moves only the row's upload progress. */
    override fun onBindViewHolder(holder: BaseMessageViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the last progress payload counts, since each one carries the absolute value. A
        // batch without one falls back to a full bind.
        val progress = payloads.lastOrNull { it is List<*> && it.firstOrNull() == Payload.Progress } as List<*>?
        if (progress == null) {
            onBindViewHolder(holder, position)
            return
        }
        // The payload must be [Progress, String id, Int progress], for example [Progress, "m1",
        // 40]; any other shape fails these casts.
        val messageId = progress[1] as String
        val value = progress[2] as Int
        // Holders without upload progress ignore the payload.
        when (holder) {
            is AttachmentViewHolder -> holder.updateUploadProgress(messageId, value)
            is AttachmentViewHolder2 -> holder.onUploadProgress(messageId, value)
            is FileAttachmentViewHolder -> holder.updateProgress(messageId, value)
        }
    }

    override fun onViewRecycled(holder: BaseMessageViewHolder) {
        if (holder is TypingIndicatorViewHolder) holder.cancelAnimation()
        // Clears the rating tap listener so a reused row does not keep it.
        holder.itemView.setOnClickListener(null)
    }

    /**
     * Several kinds share a layout and differ only in the holder built or the type passed to it,
     * as Slider and RangeSlider do.
     */
    private enum class Row(val layout: Int) {
        Info(R.layout.siq_item_info), Typing(R.layout.siq_item_typing), Location(R.layout.siq_item_location),
        Article(R.layout.siq_item_article), Audio(R.layout.siq_item_audio), Media(R.layout.siq_item_media),
        File(R.layout.siq_item_file), Input(R.layout.siq_item_input), InputCard(R.layout.siq_item_input_card),
        Card(R.layout.siq_item_card), Slider(R.layout.siq_item_slider), RangeSlider(R.layout.siq_item_slider),
        SingleSelection(R.layout.siq_item_widget), MultiSelect(R.layout.siq_item_widget), Video(R.layout.siq_item_widget),
        Dropdown(R.layout.siq_item_dropdown)
    }

    companion object {
        /** The visitor's own messages carry no sender (those sent here) or "visitor". */
        internal fun isVisitor(message: Message): Boolean = message.sender == null || message.sender == "visitor"

        /**
         * Text and WidgetPhrases share the Card row, and Image and Video share Media, while
         * WidgetVideo keeps a row of its own.
         */
        private fun rowOf(type: Message.Type): Row = when (type) {
            Message.Type.Info -> Row.Info
            Message.Type.Typing -> Row.Typing
            Message.Type.Location -> Row.Location
            Message.Type.Article -> Row.Article
            Message.Type.Audio -> Row.Audio
            Message.Type.Image, Message.Type.Video -> Row.Media
            Message.Type.File -> Row.File
            Message.Type.WidgetInputName -> Row.Input
            Message.Type.WidgetInputCard -> Row.InputCard
            Message.Type.Text, Message.Type.WidgetPhrases -> Row.Card
            Message.Type.WidgetSlider -> Row.Slider
            Message.Type.WidgetRangeSlider -> Row.RangeSlider
            Message.Type.WidgetSingleSelection -> Row.SingleSelection
            Message.Type.WidgetMultiSelect -> Row.MultiSelect
            Message.Type.WidgetVideo -> Row.Video
            Message.Type.WidgetInputDropdown -> Row.Dropdown
        }

        /**
         * Shows the text with its web links opening through UrlSpan; isVisitor is the row's side,
         * and links look the same on both sides.
         */
        @JvmStatic
        fun s(textView: TextView, text: String?, isVisitor: Boolean) {
            // A null text shows as empty.
            val spannable = SpannableString(text.orEmpty())
            // Only web URLs are linked, not phone numbers or emails.
            Linkify.addLinks(spannable, Linkify.WEB_URLS)
            // The fragment is looked up from the view's context. When that context is not a
            // FragmentActivity, or it holds no ChatFragment, the plain URLSpans from Linkify stay.
            val chatFragment = (textView.context as? FragmentActivity)?.supportFragmentManager?.fragments?.firstOrNull { it is ChatFragment } as ChatFragment?
            if (chatFragment != null) {
                spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { span ->
                    val start = spannable.getSpanStart(span)
                    val end = spannable.getSpanEnd(span)
                    spannable.removeSpan(span)
                    // Each span is swapped for a UrlSpan over the same range, which is given the
                    // chat fragment.
                    spannable.setSpan(UrlSpan(span.url, chatFragment), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            textView.text = spannable
            // Without this movement method the spans would not take taps.
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
