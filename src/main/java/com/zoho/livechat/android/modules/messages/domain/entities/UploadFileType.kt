/*
 * Marks an upload as a general attachment or a voice note.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

enum class UploadFileType { Attachment, VoiceNote }
