/*
 * Drives ChatActivity under Robolectric for attachments, camera photos, ratings, logs, back press
 * and links, against a local server that is started for each test and whose recorded state
 * (messages under conversation "v1", uploads, logs) is read back. open seeds chat "c1" and its
 * messages through ChatScreenStart.putChat, then launches the activity with setup() for the
 * requested chid. It then calls waitFor with a condition that is never true before returning. File
 * picks come back as activity results carrying a FileProvider URI for a cache file of an exact
 * size. Dialogs, toasts and started activities are inspected through Robolectric shadows, and
 * tearDown destroys whichever screen is still held.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.AppState
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import start.ChatScreenStart
import stubs.StandInServer
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class ChatActionsTest {
    private lateinit var server: StandInServer
    /**
     * Held so tearDown can pause, stop and destroy the last opened activity; the status 6 and 7
     * test destroys each screen itself and sets this to null before opening the next.
     */
    private var screen: ActivityController<ChatActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = StandInServer.start(0, null)
    }

    @After
    fun tearDown() {
        // The safe calls skip teardown of the activity when no screen is held.
        screen?.pause()?.stop()?.destroy()
        server.stop()
        // Removes any listener a test installed, so it cannot collect events in later tests.
        LiveChatUtil.setSalesIQListener(null)
    }

    private fun open(status: Int = 2, messages: String = "[]", chid: String = "c1"): ChatActivity {
        // The stored chat is always "c1" with convId "v1", whatever chid is passed, so opening
        // "gone" finds no chat, and sent() reads the server's messages under "v1"; status goes in
        // as a bare JSON number and messages as a raw JSON array.
        val chat = """{"chat": {"chid": "c1", "convId": "v1", "visitorId": "vis1", "rchatId": "r1", "status": $status}, "messages": $messages}"""
        ChatScreenStart.putChat(JsonParser.parseString(chat).asJsonObject, server.url())
        val controller = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("chid", chid)).setup()
        screen = controller
        ChatScreenStart.waitFor(1000) { false }
        return controller.get()
    }

    private fun fragment(activity: ChatActivity) = activity.supportFragmentManager.fragments.first { it is ChatFragment } as ChatFragment

    /**
     * Gson's getAsJsonArray gives null for a missing key, so this is an empty list until the
     * server has messages for "v1".
     */
    private fun sent(): List<JsonObject> = server.state().getAsJsonObject("messages").getAsJsonArray("v1")?.map { it.asJsonObject }.orEmpty()

    /**
     * setLength fixes the file at exactly size bytes without writing content, so 0 gives an empty
     * file and 60_000_000 a 60 MB one.
     */
    private fun file(name: String, size: Long) = File(app.cacheDir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }

    /**
     * The URI authority is the app's package name plus ".siqfileprovider".
     */
    private fun picked(file: File) = Intent().setData(FileProvider.getUriForFile(app, app.packageName + ".siqfileprovider", file))

    /**
     * Returns the pick under request code 0, the same code the chooser test sees the activity use.
     */
    private fun pick(activity: ChatActivity, file: File) = shadowOf(activity).callOnActivityResult(0, Activity.RESULT_OK, picked(file))

    /**
     * Reads the standard message view of the latest dialog, or null when no dialog has been shown.
     */
    private fun dialogText(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun aFileUnder50MbChosenThroughTheChooserIsSent() {
        val activity = open()
        // Result 301 with no data is expected to make the activity start a chooser with request
        // code 0, whose result is then fed back through receiveResult.
        shadowOf(activity).callOnActivityResult(301, Activity.RESULT_OK, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(0, chooser.requestCode)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked(file("notes.txt", 1200)))
        ChatScreenStart.waitFor { sent().isNotEmpty() }
        assertEquals("notes.txt", sent().single().getAsJsonObject("attachment").get("fileName").asString)
        // Exactly one upload is expected on the server, recorded with the file's 1200 bytes.
        assertEquals(1200, server.state().getAsJsonObject("uploads").entrySet().single().value.asJsonObject.get("size").asInt)
    }

    @Test
    fun emptyAnd60MbFilesShowTheSizeAlertAndSendNothing() {
        val activity = open()
        // Both the 0-byte and the 60,000,000-byte file are expected to get the same
        // fileSizeExceeded text; the reset makes sure the dialog checked belongs to the current
        // pick, and the positive click dismisses it before the next pick.
        for (file in listOf(file("empty.txt", 0), file("big.bin", 60_000_000))) {
            ShadowDialog.reset()
            pick(activity, file)
            ChatScreenStart.waitFor { ShadowDialog.getLatestDialog() != null }
            assertEquals(activity.getString(StringIds.fileSizeExceeded), dialogText())
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // A fixed wait without a success condition, after which no message may have reached the
        // server.
        ChatScreenStart.waitFor(500) { false }
        assertTrue(sent().isEmpty())
    }

    private fun takePhoto(activity: ChatActivity) {
        // Writes 300 bytes under siq_images and points AppState.imageUri at them, then returns
        // request code 1 with no data, so the photo can only be found through that shared URI.
        val photo = File(File(app.filesDir, "siq_images").apply { mkdirs() }, "photo.jpg").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        AppState.imageUri = Uri.fromFile(photo)
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null)
    }

    @Test
    fun theAttachAndPhotoControlsEachSendANewestRowThatUploadsThenIsSent() {
        // One seeded text row; new rows are expected at index 0 (newest first).
        val activity = open(messages = """[{"id": "m1", "type": "Text", "sender": "Ann", "text": "Hi", "time": 1}]""")
        val adapter = activity.findViewById<RecyclerView>(R.id.C3).adapter as MessagesAdapter
        // With CAMERA granted, the photo control is expected to launch the capture intent rather
        // than ask for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        for (control in listOf(R.id.siq_attach, R.id.siq_photo)) {
            activity.findViewById<View>(control).performClick()
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            // While the stand-in is held it answers nothing, so the upload stays open.
            synchronized(server) {
                if (control == R.id.siq_attach) {
                    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, picked(file("notes.txt", 1200)))
                } else {
                    // Fills the EXTRA_OUTPUT URI that the capture intent supplied with 300 bytes,
                    // then returns RESULT_OK with no data, as a camera app does.
                    app.contentResolver.openOutputStream(started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(ByteArray(300)) }
                    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null)
                }
                // Uploading is checked while the server is held and cannot answer; after the block
                // releases it, the row is expected to reach Sent.
                ChatScreenStart.waitFor { adapter.messages.first().status == Message.Status.Uploading }
                assertEquals(Message.Status.Uploading, adapter.messages.first().status)
            }
            ChatScreenStart.waitFor { adapter.messages.first().status == Message.Status.Sent }
            assertEquals(Message.Status.Sent, adapter.messages.first().status)
        }
        // Newest first: the photo as Image, the attachment as File, then the seeded Text.
        assertEquals(listOf(Message.Type.Image, Message.Type.File, Message.Type.Text), adapter.messages.map { it.messageType })
        // Row 1, the sent file, is expected to no longer draw its upload progress view.
        assertFalse(ChatScreenStart.drawn(ChatScreenStart.row(activity, 1).itemView.findViewById(R.id.attachment_progress_view)))
        // The server is expected to record both uploads in sending order: the 1200-byte file, then
        // the 300-byte photo.
        assertEquals(listOf(1200, 300), server.state().getAsJsonObject("uploads").entrySet().map { it.value.asJsonObject.get("size").asInt })
    }

    @Test
    fun aPhotoInAChatOfStatus6Or7ShowsTheShareQuestionInstead() {
        // For statuses 6 and 7, a photo is expected to raise the shareFileQuestion toast instead
        // of sending, and the toast is reset so the next status is checked on its own.
        for (status in listOf(6, 7)) {
            val activity = open(status)
            takePhoto(activity)
            ChatScreenStart.waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(activity.getString(StringIds.shareFileQuestion), ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
            screen?.pause()?.stop()?.destroy()
            screen = null
        }
        assertTrue(sent().isEmpty())
    }

    @Test
    fun aChatThatIsGoneShowsTheDialogAndCloses() {
        // Only "c1" is stored, so opening "gone" is expected to show conversation_unavailable, and
        // confirming it is expected to finish the activity.
        val activity = open(chid = "gone")
        ChatScreenStart.waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(activity.getString(StringIds.conversation_unavailable), dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ChatScreenStart.waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theRatingTapOpensFeedbackOnlyUntilItIsGiven() {
        // An Info row whose attachment carries rating 4: the first tap is expected to open
        // feedback, and once it is confirmed, a second tap after the reset opens no dialog within
        // the 500 wait.
        val activity = open(messages = """[{"id": "m1", "type": "Info", "sender": "system", "time": 1, "attachment": {"rating": 4}, "infoMessage": {"text": "Rate us"}}]""")
        val adapter = activity.findViewById<RecyclerView>(R.id.C3).adapter as MessagesAdapter
        ChatScreenStart.waitFor { adapter.itemCount == 1 }
        val row = ChatScreenStart.row(activity, 0).itemView
        row.performClick()
        ChatScreenStart.waitFor { ShadowDialog.getLatestDialog() != null }
        val feedback = ShadowDialog.getLatestDialog() as AlertDialog
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ChatScreenStart.waitFor { !feedback.isShowing }
        ShadowDialog.reset()
        row.performClick()
        ChatScreenStart.waitFor(500) { false }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun theLogsDialogSendsTheLogs() {
        val activity = open()
        // The two lines are expected to reach the server joined by a newline; the check looks for
        // an escaped "\n" because toString serialises the JSON.
        fragment(activity).onRequestLogs(arrayListOf("first log", "second log"))
        ChatScreenStart.waitFor { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ChatScreenStart.waitFor { server.state().getAsJsonArray("logs").size() > 0 }
        assertTrue(server.state().getAsJsonArray("logs")[0].toString().contains("first log\\nsecond log"))
    }

    @Test
    fun theBackPressUpdatesTheBadgeCount() {
        val events = mutableListOf<Pair<String, Any?>>()
        val activity = open()
        // A second stored chat c2, built with 5 as its sixth argument; back press is expected to
        // report BADGE_COUNT 5 to the listener installed after it and to finish the activity.
        CursorUtility.syncConversation(SalesIQChat("c2", "v2", "vis1", "r2", 2, 5, 0, false))
        LiveChatUtil.setSalesIQListener { event, data, _ -> events += event to data }
        activity.onBackPressed()
        ChatScreenStart.waitFor { events.isNotEmpty() }
        assertEquals(listOf("BADGE_COUNT" to 5), events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aLinkInAMessageOpensItsUrl() {
        val activity = open(messages = """[{"id": "m1", "type": "Text", "sender": "Ann", "text": "See https://example.com/help now", "time": 1}]""")
        val adapter = activity.findViewById<RecyclerView>(R.id.C3).adapter as MessagesAdapter
        ChatScreenStart.waitFor { adapter.itemCount == 1 }
        val row = ChatScreenStart.row(activity, 0).itemView
        // Exactly one UrlSpan is expected, covering only the URL, so invoking it starts an
        // activity whose data is that URL without the surrounding words.
        val span = spans(row).single()
        span.onClick(row)
        assertEquals(Uri.parse("https://example.com/help"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun theEmailDialogsDismissActionClosesIt() {
        val activity = open()
        val input = android.widget.EditText(activity)
        val dialog = AlertDialog.Builder(activity).setView(input).show()
        // The action object is invoked as a function with the input and the dialog, and is
        // expected to dismiss the dialog.
        EmailTranscriptDismissAction(input, dialog)()
        assertTrue(!dialog.isShowing)
    }

    /**
     * Walks the view tree depth first and collects UrlSpan instances from every TextView whose
     * text is Spanned; other views add nothing.
     */
    private fun spans(view: View): List<UrlSpan> = when (view) {
        is TextView -> (view.text as? Spanned)?.let { it.getSpans(0, it.length, UrlSpan::class.java).toList() }.orEmpty()
        is ViewGroup -> (0 until view.childCount).flatMap { spans(view.getChildAt(it)) }
        else -> emptyList()
    }
}
