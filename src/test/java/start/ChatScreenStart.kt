package start

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.messages.usecase.MessageInserter
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.ui.activities.ChatActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assume
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer
import ui.UiUtils
import java.io.File

/**
 * The start command: `mvn -q test -Dtest=ChatScreenStart -Dchat=<chat file>` opens the chat screen
 * for the chat in the file (see src/test/resources/chats/) against the server stand-in and prints
 * the title, the chat's unread count, and each row (oldest first) with its type and text. Messages
 * under "later" are put in while the screen is open, and the rows are printed again.
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreenStart {

    @Test
    fun start() {
        val path = System.getProperty("chat")
        Assume.assumeTrue("give the chat file: -Dchat=<file>", !path.isNullOrBlank())
        val file = File(path!!)
        val data = JsonParser.parseString(file.readText()).asJsonObject
        val server = StandInServer.start(0, null)
        try {
            val chat = putChat(data, server.url())
            val screen = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("chid", chat.chid)).setup()
            waitFor { rows(screen.get()) != null && rows(screen.get())!!.itemCount >= data.getAsJsonArray("messages").size() }
            print(screen.get(), chat)
            data.getAsJsonArray("later")?.let { later ->
                putMessages(chat, later)
                waitFor { rows(screen.get())!!.itemCount >= data.getAsJsonArray("messages").size() + later.size() }
                println("-- after ${later.size()} more message(s) --")
                print(screen.get(), chat)
            }
            screen.pause().stop().destroy()
        } finally {
            server.stop()
        }
    }

    companion object {
        /** Puts the file's chat in the store and its "messages" in the messages repository. */
        fun putChat(data: JsonObject, serverUrl: String): SalesIQChat {
            Robolectric.setupContentProvider(MobilistenInitProvider::class.java, ZohoLDContract.AUTHORITY)
            // FileProvider keeps its roots in a static cache, which outlives each test's own data folder.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            UiUtils.getPreferences().edit().putString("server_url", serverUrl).commit()
            val json = data.getAsJsonObject("chat")
            val chat = SalesIQChat(json.get("chid").asString, json.get("convId")?.asString, json.get("visitorId")?.asString,
                json.get("rchatId")?.asString, json.get("status")?.asInt ?: 2, json.get("unreadCount")?.asInt ?: 0, 0L, false)
            CursorUtility.syncConversation(chat)
            putMessages(chat, data.getAsJsonArray("messages"))
            return chat
        }

        fun putMessages(chat: SalesIQChat, messages: Iterable<com.google.gson.JsonElement>) {
            val gson = DataModule.getGson()
            val inserter = MessageInserter(MessagesRepository.getInstance(RuntimeEnvironment.getApplication() as Application))
            runBlocking {
                messages.map { it.asJsonObject }.forEach { json ->
                    val message = Message(chat.chid, chat.convID, chat.chid, chat.rchatid, json.get("id").asString,
                        message = json.get("text")?.asString, messageType = Message.Type.valueOf(json.get("type")?.asString ?: "Text"),
                        sender = json.get("sender")?.asString, serverTime = json.get("time")?.asLong, isRead = false,
                        attachment = json.get("attachment")?.let { gson.fromJson(it, Message.Attachment::class.java) },
                        extras = json.get("extras")?.let { gson.fromJson(it, Message.Extras::class.java) },
                        meta = json.get("meta")?.let { gson.fromJson(it, Message.Meta::class.java) },
                        infoMessage = json.get("infoMessage")?.let { gson.fromJson(it, Message.InfoMessage::class.java) })
                    check(inserter.insertMessage(message).isSuccess) { "could not put message ${message.id}" }
                }
            }
        }

        fun rows(activity: ChatActivity): RecyclerView.Adapter<*>? =
            activity.findViewById<RecyclerView>(R.id.C3)?.adapter

        /** Runs the main looper until the condition holds (the store and server answer on other threads). */
        fun waitFor(timeoutMillis: Long = 5000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMillis
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition() || System.currentTimeMillis() > end) return
                Thread.sleep(20)
            }
        }

        /** A fresh row for the list's position, made and bound as the list makes it. */
        fun row(activity: ChatActivity, position: Int): RecyclerView.ViewHolder {
            val list = activity.findViewById<RecyclerView>(R.id.C3)
            val adapter = list.adapter as MessagesAdapter
            return adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }
        }

        /** Whether the view and each of its parents are visible. */
        fun drawn(view: View) = generateSequence(view) { it.parent as? View }.all { it.visibility == View.VISIBLE }

        /** Each row as the screen shows it, oldest first: holder, message type and the row's texts. */
        fun describeRows(activity: ChatActivity): List<String> {
            val adapter = activity.findViewById<RecyclerView>(R.id.C3).adapter as MessagesAdapter
            return (adapter.itemCount - 1 downTo 0).map { position ->
                val holder = row(activity, position)
                val message = adapter.messages[position]
                "${holder.javaClass.simpleName} ${message.messageType}: " + texts(holder.itemView).joinToString(" | ")
            }
        }

        private fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        private fun print(activity: ChatActivity, chat: SalesIQChat) {
            println("title: " + activity.title)
            println("unread: " + CursorUtility.getChat(ZohoLDContract.Chats.CHID, chat.chid)?.unreadCount)
            describeRows(activity).forEachIndexed { index, row -> println("row ${index + 1}: $row") }
        }
    }
}
