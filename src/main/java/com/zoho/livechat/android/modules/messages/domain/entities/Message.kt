/*
 * Defines the chat message model and its nested parts: server attachment details, the local copy
 * in Extras, card and input data in Meta, and the replied-to message. Rows and view models read
 * these values. Every constructor property is a val, so changing a message means making a copy.
 * isLastMessage is the one mutable flag, and it is left out of copy and equality.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

import com.google.gson.JsonElement
import java.text.DateFormat
import java.util.Date

/**
 * Equality, hashCode and copy cover only the constructor properties. chatId and id default to
 * empty strings, not null, so two messages without ids still compare equal on those fields.
 */
data class Message(
    val acknowledgementKey: String? = null,
    val conversationId: String? = null,
    val chatId: String = "",
    val rChatId: String? = null,
    val id: String = "",
    val clientMessageId: String? = null,
    val message: String? = null,
    val comment: String? = null,
    val messageType: Type = Type.Text,
    val status: Status = Status.Sent,
    val sender: String? = null,
    val serverTime: Long? = null,
    val clientTime: Long? = null,
    val previousMessageTime: Long? = null,
    val isRead: Boolean? = null,
    val isFlagged: Boolean? = null,
    val isTyping: Boolean? = null,
    val attachment: Attachment? = null,
    val extras: Extras? = null,
    val meta: Meta? = null,
    val respondedMessage: RespondedMessage? = null,
    val infoMessage: InfoMessage? = null
) {
    /** Set on the newest message of its chat when read from the store. */
    @Transient
    var isLastMessage: Boolean = false

    /**
     * Prefers the client time and falls back to the server time. Returns null only when both are
     * null; otherwise it gives the time of day in the device locale's short style.
     */
    fun getFormattedClientTime(): String? = (clientTime ?: serverTime)?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) }

    /**
     * MessagesAdapter's rowOf switches over every value with no else branch, so a new value will
     * not compile until it is given a row.
     */
    enum class Type {
        Text, Image, Video, Audio, File, Info, Typing, Location, Article, WidgetInputName, WidgetInputDropdown,
        WidgetSingleSelection, WidgetMultiSelect, WidgetSlider, WidgetRangeSlider, WidgetVideo, WidgetInputCard, WidgetPhrases
    }

    /**
     * Only Sent lets an attachment's action icon open or download the file.
     */
    enum class Status { Sending, Uploading, Sent, Failure }

    enum class Position { First, Last }

    class Attachment(
        mimeType: String? = null,
        name: String? = null,
        val size: Long = 0,
        val filePath: String? = null,
        val dimension: Dimension? = null,
        val author: String? = null,
        val url: String? = null,
        val rating: Int? = null,
        val blurImage: String? = null
    ) {
        /**
         * The constructor parameters mimeType and name are exposed under the names type and
         * fileName.
         */
        val type: String? = mimeType
        val fileName: String? = name

        class Dimension(val width: Int = 0, val height: Int = 0)
    }

    /**
     * Holds the local copy of an attachment. A local file counts as complete when localFileSize is
     * at least the attachment's size.
     */
    class Extras(
        filePath: String? = null,
        fileName: String? = null,
        fileSize: Long = 0,
        val fileType: UploadFileType? = null,
        voiceDuration: Long = -1,
        voiceNoteDuration: String? = null
    ) {
        val localFilePath: String? = filePath
        val localFileName: String? = fileName
        val localFileSize: Long = fileSize
        /**
         * Stays -1 when no voice duration was given.
         */
        val mediaDuration: Long = voiceDuration
        val mediaDurationText: String? = voiceNoteDuration
    }

    class Meta(
        val cardData: CardData? = null,
        val displayCard: DisplayCard? = null,
        val inputCard: InputCard? = null,
        val resourceId: String? = null,
        val resourceType: String? = null,
        val resourceTitle: String? = null,
        val creator: User? = null,
        val lastModifier: User? = null
    ) {
        class CardData(val value: Value? = null) {
            class Value(val image: String? = null, val latitude: Double? = null, val longitude: Double? = null)
        }

        /**
         * The type here is the enclosing Message.Type.
         */
        class DisplayCard(val image: String? = null, val type: Type? = null, val linkInfo: LinkInfo? = null, val phrases: List<Phrase>? = null) {
            class LinkInfo(val url: String? = null, val thumbnailUrl: String? = null)
            class Phrase(val text: String? = null)
        }

        class InputCard(
            val label: String? = null,
            val placeholder: String? = null,
            val selectLabel: String? = null,
            val values: List<Any>? = null,
            val options: JsonElement? = null,
            val isMultiple: Boolean? = null,
            val minimumSelection: Int = 0,
            val maximumSelection: Int = 0
        )
    }

    class User(val id: String? = null, val name: String? = null)

    class InfoMessage(val mode: String? = null, val text: String? = null)

    class RespondedMessage(val id: String? = null, val message: String? = null, val type: Type? = null, val value: String? = null) {
        data class Value(val value: String? = null, val label: String? = null) {
            companion object {
                /**
                 * JvmStatic lets Java call Value.getLabels directly. The result keeps the input's
                 * order and size, including null labels.
                 */
                @JvmStatic
                fun getLabels(values: List<Value>): List<String?> = values.map { it.label }
            }
        }
    }
}
