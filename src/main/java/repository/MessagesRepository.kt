/*
 * Lets code in this package name the messages repository without its full package path.
 */
package repository

typealias MessagesRepository = com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
