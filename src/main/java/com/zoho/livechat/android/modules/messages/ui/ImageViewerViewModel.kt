/*
 * Turns the chat's stored messages into a gallery list. Each emission of the message flow is
 * filtered to image messages whose file exists on disk, sorted by time, and replaces the whole
 * list.
 */
package com.zoho.livechat.android.modules.messages.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.messages.usecase.AcknowledgedMessagesProvider
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File

/** The chat's image messages that have a local file, oldest first. */
class ImageViewerViewModel : ViewModel() {

    class ImageItem(val imageid: String, val file: File?, val fileName: String?, val time: Long, val displayName: String?)

    /**
     * application() must be non-null on first use, or the !! throws.
     */
    private val messagesProvider by lazy { AcknowledgedMessagesProvider(MessagesRepository.getInstance(MobilistenInitProvider.application()!!)) }

    private val _images = MutableStateFlow<List<ImageItem>>(emptyList())
    val images: StateFlow<List<ImageItem>> = _images

    private var loadJob: Job? = null

    fun loadImages(chatId: String) {
        // Cancelling first means only one chat's collector writes to _images. If no flow comes
        // back, the old list stays but stops updating.
        loadJob?.cancel()
        val messages = messagesProvider.observeMessagesByAcknowledgement(null, chatId).data ?: return
        loadJob = viewModelScope.launch {
            messages.collect { list -> _images.value = list.mapNotNull(::toImageItem).sortedBy { it.time } }
        }
    }

    private fun toImageItem(message: Message): ImageItem? {
        if (message.messageType != Message.Type.Image) return null
        // The local copy's path wins over the attachment's path, and the file must exist when the
        // emission arrives.
        val file = (message.extras?.localFilePath ?: message.attachment?.filePath)?.let(::File)
        if (file == null || !file.exists()) return null
        // The time falls back from server time to client time to 0, so undated images sort first.
        return ImageItem(message.id, file, message.attachment?.fileName ?: file.name, message.serverTime ?: message.clientTime ?: 0L, message.sender)
    }
}
