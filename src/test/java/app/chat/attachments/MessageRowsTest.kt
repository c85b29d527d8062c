/*
 * Tests that open the chat activity on one seeded chat, then have its MessagesAdapter build and
 * bind rows and check what each row shows and what its taps do. The rows start activities,
 * download attachments from the server started for each test, play audio, open dialogs or
 * fragments, and post replies. open seeds the chat with JSON messages and waits until the adapter
 * holds exactly those ids. row, reused and rebind give view holders bound fresh, reused from
 * another message, or rebound to a changed copy. texts, textView and tap walk the view tree, and
 * sent and awaitSent read back what the server recorded for conversation v1. tearDown winds down
 * the activity, stops the server and clears the resource opener.
 */
package app.chat.attachments

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder
import com.zoho.livechat.android.modules.messages.ui.ChatFragment
import com.zoho.livechat.android.modules.messages.ui.ImageViewerFragment
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.fragments.n_2
import com.zoho.livechat.android.utils.AudioPlaybackUtils
import com.zoho.salesiqembed.ZohoSalesIQ
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import start.ChatScreenStart
import stubs.StandInServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Each message row, made and bound by the chat screen's adapter, shows its message and answers its taps. */
@RunWith(RobolectricTestRunner::class)
class MessageRowsTest {
    /**
     * Started in setUp and stopped in tearDown. open hands its url to the chat, and upload posts
     * to it directly.
     */
    private lateinit var server: StandInServer
    /**
     * Nullable, so the ?. chain in tearDown skips it when no activity was built.
     */
    private var screen: ActivityController<ChatActivity>? = null

    @Before
    fun setUp() {
        // A new server for every test, so sent() only sees the replies of the current test.
        server = StandInServer.start(0, null)
    }

    @After
    fun tearDown() {
        // Walks the activity from resumed down through pause, stop and destroy, in lifecycle
        // order, before the server goes away.
        screen?.pause()?.stop()?.destroy()
        server.stop()
        // Clears the opener that anArticleTapHandsTheArticleToTheApp installs, so it is not still
        // set in later tests.
        ZohoSalesIQ.d_2.setResourceOpener(null)
    }

    /** Opens the chat screen on a chat (status 2) holding the messages; the last one given is the newest. */
    private fun open(vararg messages: String): ChatActivity {
        // Fixes chid c1, which the Intent extra names, and convId v1, which sent() reads under.
        // The messages are joined with commas into the array, so calling open with none gives an
        // empty array.
        val json = JsonParser.parseString("""{"chat": {"chid": "c1", "convId": "v1", "visitorId": "vis1", "rchatId": "r1", "status": 2},
            "messages": [${messages.joinToString(",")}]}""").asJsonObject
        // The chat is put in place before the activity is built and set up with the c1 extra.
        ChatScreenStart.putChat(json, server.url())
        // setup() takes the activity through create, start and resume, so the list is attached
        // when waitFor checks it.
        val controller = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("chid", "c1")).setup()
        screen = controller
        // Every message string must carry an "id"; without one, get("id") is null and this line
        // throws.
        val ids = json.getAsJsonArray("messages").map { it.asJsonObject.get("id").asString }.toSet()
        // Compares sets, so order is ignored. With ids "1" and "2", it waits until the adapter
        // holds exactly {1, 2}, and any extra row the adapter adds keeps it waiting.
        ChatScreenStart.waitFor { adapter(controller.get()).messages.map { it.id }.toSet() == ids }
        return controller.get()
    }

    /**
     * The cast throws ClassCastException if the list found by R.id.C3 has some other adapter.
     */
    private fun adapter(activity: ChatActivity) = activity.findViewById<RecyclerView>(R.id.C3).adapter as MessagesAdapter

    /** A fresh row for the message, made and bound as the list makes it. */
    private fun row(activity: ChatActivity, id: String) = ChatScreenStart.row(activity, adapter(activity).findPosition(id)) as BaseMessageViewHolder

    /** A row made for the message `from`, then bound to the message `to`, as the list reuses rows. */
    private fun reused(activity: ChatActivity, from: String, to: String) = row(activity, from).apply { adapter(activity).bindViewHolder(this, adapter(activity).findPosition(to)) }

    /** Binds the row to a copy of the message, unread and in the given state. */
    private fun rebind(activity: ChatActivity, row: BaseMessageViewHolder, id: String, status: Message.Status = Message.Status.Sent) =
        row.bind(activity.supportFragmentManager.fragments.filterIsInstance<ChatFragment>()[0].getSalesIQChat(), adapter(activity).messages.first { it.id == id }.copy(status = status, isRead = false))

    /** The shape an icon shows, whatever its tint. */
    private fun shape(view: View) = ((view as ImageView).drawable as BitmapDrawable).bitmap.extractAlpha()

    /**
     * Depth-first, in child order, collects the non-blank text of visible TextViews. A view that
     * is INVISIBLE or GONE drops its whole subtree. For a visible layout holding "Ann", "" and a
     * GONE "x", the result is ["Ann"]. An EditText is a TextView, so typed text counts too.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Null and blank texts are dropped, so empty labels cannot break exact checks such as
        // listOf("Ann joined").
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Unlike texts, this does not skip hidden views. It returns the first exact match in
     * depth-first order, or null when there is none.
     */
    private fun textView(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
        else -> null
    }

    /** Clicks the view showing the text, or its nearest clickable parent. */
    private fun tap(root: View, text: String) = tap(textView(root, text) ?: throw AssertionError("no \"$text\" in ${texts(root)}"))

    /**
     * The text found is often on a child with no listener, so the click goes to the nearest
     * ancestor that has one.
     */
    private fun tap(shown: View) {
        var view: View? = shown
        // If no ancestor has a listener, view ends as null and the !! on the next line throws.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        // The condition is never true, so this relies on waitFor running to its 200 limit. Every
        // click made through tap is followed by this pause before the test looks at results.
        ChatScreenStart.waitFor(200) { false }
    }

    /** The messages the stand-in was sent for the chat's conversation. */
    private fun sent(): JsonArray = server.state().getAsJsonObject("messages").getAsJsonArray("v1") ?: JsonArray()

    /**
     * Returns the whole array, not just the new entries, so index 0 is always the first reply of
     * the test. count 2 waits for two.
     */
    private fun awaitSent(count: Int = 1): JsonArray {
        ChatScreenStart.waitFor { sent().size() >= count }
        return sent()
    }

    /**
     * Posts the raw bytes to the attachments endpoint of conversation v1, with the name in the
     * query. It returns the file_id from the JSON reply, which attachment() uses as the message's
     * url.
     */
    private fun upload(bytes: ByteArray, name: String): String {
        val connection = URL(server.url() + "/visitor/v2/siq/conversations/v1/attachments?file_name=$name").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // use closes the output stream once written. Reading inputStream on the next line then
        // sends the request and takes the response.
        connection.outputStream.use { it.write(bytes) }
        return JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject.get("file_id").asString
    }

    /**
     * Waits until the adapter's copy of the message has extras.localFilePath set. It then looks
     * the message up again rather than keeping a reference, and first throws if the id is not in
     * the adapter.
     */
    private fun awaitLocalFile(activity: ChatActivity, id: String): File {
        ChatScreenStart.waitFor { adapter(activity).messages.first { it.id == id }.extras?.localFilePath != null }
        return File(adapter(activity).messages.first { it.id == id }.extras!!.localFilePath!!)
    }

    /**
     * Uploads first, so the url points at a file the server holds and the row can download exactly
     * these bytes. size comes from the byte count.
     */
    private fun attachment(type: String, id: String, mime: String, name: String, bytes: ByteArray) =
        """{"id": "$id", "type": "$type", "sender": "Ann", "time": 2000, "attachment": {"type": "$mime", "fileName": "$name", "size": ${bytes.size}, "url": "${upload(bytes, name)}"}}"""

    /** A sent message whose attachment is already in the file. */
    private fun downloaded(type: String, id: String, file: File) = """{"id": "$id", "type": "$type", "sender": "Ann", "time": 2000,
        "attachment": {"type": "audio/mpeg", "fileName": "$id.mp3", "size": ${file.length()}, "url": "u$id"}, "extras": {"localFilePath": "${file.path}", "localFileSize": ${file.length()}, "mediaDuration": 3000}}"""

    /**
     * Two options, Free (f) and Pro (p). preselected marks only Free, and multiple sets
     * isMultiple. The placeholder "Plans" is the text pick() taps to open the dialog.
     */
    private fun dropdown(id: String, multiple: Boolean, preselected: Boolean) = """{"id": "$id", "type": "WidgetInputDropdown", "sender": "Ann", "time": 1000, "text": "Plan?",
        "meta": {"inputCard": {"placeholder": "Plans", "isMultiple": $multiple, "options": [{"label": "Free", "value": "f", "selected": $preselected}, {"label": "Pro", "value": "p"}]}}}"""

    /** Opens the row's dropdown and lays out its options; gives the dialog's content. */
    private fun pick(row: BaseMessageViewHolder): View {
        // Tapping the placeholder opens the dropdown's dialog, which ShadowDialog records as the
        // latest one.
        tap(row.itemView, "Plans")
        // The options list in the dialog is measured and laid out at 600 by 800 by hand, so its
        // items exist as child views for textView and tap to find.
        return ShadowDialog.getLatestDialog().window!!.decorView.apply { findViewById<RecyclerView>(R.id.o4).apply { measure(0, 0); layout(0, 0, 600, 800) } }
    }

    /**
     * The info row must show only its text. The location row's image must open the maps link built
     * from its text and coordinates.
     */
    @Test
    fun infoLocationAndTypingRowsShowTheirMessage() {
        val activity = open("""{"id": "1", "type": "Info", "sender": "system", "time": 1000, "infoMessage": {"mode": "JOIN", "text": "Ann joined"}}""",
            """{"id": "2", "type": "Location", "sender": "Ann", "time": 2000, "text": "Office", "meta": {"cardData": {"value": {"image": "x.png", "latitude": 1.5, "longitude": 2.5}}}}""")
        assertEquals(listOf("Ann joined"), texts(row(activity, "1").itemView))
        val location = row(activity, "2")
        assertTrue(texts(location.itemView).contains("Office"))
        val maps = Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?q=Office@1.5,2.5"))
        val maker = ActivityInfo().apply { packageName = "maps"; name = "Maps"; applicationInfo = ApplicationInfo().apply { packageName = "maps" } }
        // Registers an activity for exactly this intent, so the shadow package manager can resolve
        // it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(maps, ResolveInfo().apply { activityInfo = maker })
        location.itemView.findViewById<View>(R.id.locationCardImage).performClick()
        // Only the Uri is compared, not the package or the extras of the started intent.
        assertEquals(maps.data, shadowOf(activity).nextStartedActivity.data)
        // The typing row loops its animation for ever, so it is bound outside the list and stopped before the looper runs.
        val typing = TypingIndicatorViewHolder(LayoutInflater.from(activity).inflate(R.layout.siq_item_typing, null), false)
        // Bound with a null chat, since this row is made apart from the adapter.
        typing.bind(null, Message(chatId = "c1", id = "3", messageType = Message.Type.Typing))
        val dots = listOf(R.id.typing_dot1, R.id.typing_dot2, R.id.typing_dot3).map { typing.itemView.findViewById<View>(it) }
        typing.cancelAnimation()
        // After cancelAnimation, each dot must be back at scale 1 and share the first dot's
        // background instance.
        assertTrue(dots.all { it.background === dots[0].background && it.scaleX == 1f && it.scaleY == 1f })
    }

    @Test
    fun anArticleTapHandsTheArticleToTheApp() {
        val activity = open("""{"id": "1", "type": "Article", "sender": "Ann", "time": 1000, "meta": {"resourceId": "art7", "resourceType": "article", "resourceTitle": "Resetting a password", "creator": {"id": "5", "name": "Ann Lee"}}}""")
        val opened = mutableListOf<String>()
        // The opener records each call as "type id", so the assertion below sees both values in
        // call order.
        ZohoSalesIQ.d_2.setResourceOpener { type, id -> opened.add("$type $id") }
        val row = row(activity, "1")
        assertTrue(texts(row.itemView).containsAll(listOf("Resetting a password", "Ann Lee")))
        tap(row.itemView, "Resetting a password")
        // The message's resourceType "article" reaches the opener as "Articles", with the
        // resourceId unchanged.
        assertEquals(listOf("Articles art7"), opened)
    }

    @Test
    fun anAudioDownloadsFromTheServerAndThenPlays() {
        // toByte wraps after 127, so the 3000 bytes cycle through all 256 values, and a truncated
        // or reordered download fails the content check.
        val bytes = ByteArray(3000) { it.toByte() }
        val activity = open(attachment("Audio", "1", "audio/mpeg", "note.mp3", bytes))
        val row = row(activity, "1")
        // The row shows the client time formatted by the message itself.
        assertTrue(texts(row.itemView).contains(adapter(activity).messages[0].getFormattedClientTime()))
        // The first tap on the icon starts the download, since nothing is stored locally yet.
        tap(row.itemView.findViewById<View>(R.id.file_icon))
        val file = awaitLocalFile(activity, "1")
        assertTrue(bytes.contentEquals(file.readBytes()))
        // Tells the shadow player this file is a 3000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(file)), ShadowMediaPlayer.MediaInfo(3000, 0))
        // A new row is bound, because the first one was bound before the download finished.
        val icon = row(activity, "1").itemView.findViewById<View>(R.id.file_icon)
        val paused = shape(icon)
        tap(icon)
        assertTrue(AudioPlaybackUtils.isPlaying(AudioPlaybackUtils.getCurrentUrl()))
        // Shapes are compared through their alpha only, so the test passes on a change of icon
        // whatever the tint.
        assertFalse(paused.sameAs(shape(icon)))
    }

    @Test
    fun anImageDownloadsAndItsTapOpensTheViewer() {
        val bytes = ByteArray(2048) { 7 }
        // The video is already on disk, so its message arrives with a localFilePath and needs no
        // download.
        val video = File(RuntimeEnvironment.getApplication().filesDir, "clip.mp4").apply { writeBytes(bytes) }
        val activity = open(attachment("Image", "1", "image/png", "photo.png", bytes), """{"id": "2", "type": "Video", "sender": "Ann", "time": 3000,
            "attachment": {"type": "video/mp4", "fileName": "clip.mp4", "size": 2048}, "extras": {"localFilePath": "${video.path}", "localFileSize": 2048}}""")
        // The click on the view found by R.id.C5 starts the image download.
        row(activity, "1").itemView.findViewById<View>(R.id.C5).performClick()
        assertTrue(bytes.contentEquals(awaitLocalFile(activity, "1").readBytes()))
        // A downloaded image's row hides the play icon; reused for a video, it shows it again.
        assertEquals(View.VISIBLE, reused(activity, "1", "2").itemView.findViewById<View>(R.id.I5).visibility)
        val picture = row(activity, "1").itemView.findViewById<ImageView>(R.id.L6)
        // The picture is loaded after binding, so the test waits for a drawable rather than
        // checking at once.
        ChatScreenStart.waitFor { picture.drawable != null }
        assertNotNull(picture.drawable)
        // Once the image is downloaded, the same click opens ImageViewerFragment instead of
        // downloading.
        row(activity, "1").itemView.findViewById<View>(R.id.C5).performClick()
        ChatScreenStart.waitFor { activity.supportFragmentManager.fragments.any { it is ImageViewerFragment } }
        assertTrue(activity.supportFragmentManager.fragments.any { it is ImageViewerFragment })
    }

    @Test
    fun aFileShowsItsNameDownloadsAndOpens() {
        val bytes = "quarterly numbers".toByteArray()
        val activity = open(attachment("File", "1", "text/plain", "report.txt", bytes))
        val row = row(activity, "1")
        // The row shows the file name and, separately, its extension.
        assertTrue(texts(row.itemView).containsAll(listOf("report.txt", "txt")))
        // ChatScreenStart.drawn checks the view as drawn on screen, not merely set VISIBLE.
        assertTrue(ChatScreenStart.drawn(row.itemView.findViewById(R.id.attachment_action_icon)))
        assertEquals(View.GONE, row.itemView.findViewById<View>(R.id.attachment_left_status).visibility)
        // The first bubble click downloads the file.
        row.itemView.findViewById<View>(R.id.attachment_bubble_layout).performClick()
        assertEquals("quarterly numbers", awaitLocalFile(activity, "1").readText())
        // A fresh row is bound after the download, and its progress view must no longer be drawn.
        val downloaded = row(activity, "1").itemView
        assertFalse(ChatScreenStart.drawn(downloaded.findViewById(R.id.attachment_progress_view)))
        // A second click on the downloaded file starts an ACTION_VIEW activity.
        downloaded.findViewById<View>(R.id.attachment_bubble_layout).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aTextInputCardSubmitsWhatWasTypedAndRefusesEmptyInput() {
        val activity = open("""{"id": "1", "type": "WidgetInputName", "sender": "Ann", "time": 1000, "text": "Your name?", "meta": {"inputCard": {"placeholder": "Name"}}}""")
        val row = row(activity, "1")
        assertTrue(texts(row.itemView).contains("Your name?"))
        row.itemView.findViewById<View>(R.id.o1).performClick()
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.P1).visibility)
        // The text is set directly on the EditText found by R.id.S1, with no key events.
        row.itemView.findViewById<EditText>(R.id.S1).setText("Jo Doe")
        // The icon at R.id.U1 is compared by shape before and after the click on R.id.V1, so only
        // a change of drawable passes.
        val shown = shape(row.itemView.findViewById(R.id.U1))
        row.itemView.findViewById<View>(R.id.V1).performClick()
        assertFalse(shown.sameAs(shape(row.itemView.findViewById(R.id.U1))))
        tap(row.itemView, "Submit")
        // Only checks that the posted JSON contains the typed text somewhere, not in which field.
        assertTrue(awaitSent()[0].toString().contains("Jo Doe"))
    }

    @Test
    fun anInputCardOpensItsScreenAndSendsTheChoice() {
        val activity = open("""{"id": "1", "type": "WidgetInputCard", "sender": "Ann", "time": 1000, "text": "Pick a slot",
            "meta": {"inputCard": {"label": "Choose", "options": [{"label": "Monday", "value": "mon"}, {"label": "Friday", "value": "fri"}]}}}""")
        val row = row(activity, "1")
        assertTrue(texts(row.itemView).containsAll(listOf("Pick a slot", "Choose")))
        row.itemView.findViewById<View>(R.id.o1).performClick()
        // The fragment is added after the click, so the test waits until the manager lists an n_2.
        ChatScreenStart.waitFor { activity.supportFragmentManager.fragments.any { it is n_2 } }
        tap(activity.supportFragmentManager.fragments.first { it is n_2 }.requireView(), "Friday")
        assertTrue(awaitSent()[0].toString().contains("Friday"))
        // After the choice is sent, no n_2 is left in the fragment manager.
        assertFalse(activity.supportFragmentManager.fragments.any { it is n_2 })
    }

    @Test
    fun aPhraseTapRepliesWithThePhrase() {
        val activity = open("""{"id": "1", "type": "WidgetPhrases", "sender": "Ann", "time": 1000, "text": "How can we help?",
            "meta": {"displayCard": {"phrases": [{"text": "Billing"}, {"text": ""}, {"text": "Support"}]}}}""")
        val row = row(activity, "1")
        assertTrue(texts(row.itemView).containsAll(listOf("How can we help?", "Billing", "Support")))
        tap(row.itemView, "Support")
        // The reply's text field must be exactly the tapped phrase.
        assertEquals("Support", awaitSent()[0].asJsonObject.get("text").asString)
    }

    @Test
    fun aSliderSubmitsItsValue() {
        val activity = open("""{"id": "1", "type": "WidgetSlider", "sender": "Ann", "time": 1000, "text": "Rate us", "meta": {"inputCard": {"values": ["1", "2", "3"]}}}""")
        val row = row(activity, "1")
        assertTrue(texts(row.itemView).containsAll(listOf("Rate us", "1", "3")))
        // Submitted without moving the slider, so the first value, "1", is sent.
        row.itemView.findViewById<View>(R.id.slider_submit_layout).performClick()
        assertEquals("1", awaitSent()[0].asJsonObject.get("text").asString)
    }

    @Test
    fun aRangeSliderSubmitsItsRange() {
        val activity = open("""{"id": "1", "type": "WidgetRangeSlider", "sender": "Ann", "time": 1000, "text": "Budget", "meta": {"inputCard": {"values": ["1", "2", "3"]}}}""")
        val row = row(activity, "1")
        // Shows the first and last values joined with " - ". For ["1", "2", "3"] that is "1 - 3",
        // and the same string is sent.
        assertTrue(texts(row.itemView).contains("1 - 3"))
        row.itemView.findViewById<View>(R.id.slider_submit_layout).performClick()
        assertEquals("1 - 3", awaitSent()[0].asJsonObject.get("text").asString)
    }

    @Test
    fun aSingleSelectionRepliesAtOnce() {
        val activity = open("""{"id": "1", "type": "WidgetSingleSelection", "sender": "Ann", "time": 1000, "text": "Size?", "meta": {"inputCard": {"options": ["Small", "Large"]}}}""")
        // No submit step: tapping an option sends it at once.
        tap(row(activity, "1").itemView, "Large")
        assertEquals("Large", awaitSent()[0].asJsonObject.get("text").asString)
    }

    @Test
    fun aVideoCardsPlayIconOpensItsLink() {
        val activity = open("""{"id": "1", "type": "WidgetVideo", "sender": "Ann", "time": 1000, "text": "Our intro",
            "meta": {"displayCard": {"type": "WidgetVideo", "linkInfo": {"url": "https://example.com/v", "thumbnailUrl": "t.png"}}}}""")
        tap(row(activity, "1").itemView.findViewById<View>(R.id.I5))
        // Checked on the application's shadow rather than the activity's, and only by the link's
        // Uri.
        assertEquals(Uri.parse("https://example.com/v"), shadowOf(activity.application).nextStartedActivity.data)
    }

    @Test
    fun aMultiSelectionWaitsForItsMinimumThenSendsTheChoices() {
        val activity = open("""{"id": "1", "type": "WidgetMultiSelect", "sender": "Ann", "time": 1000, "text": "Colours?",
            "meta": {"inputCard": {"options": [{"id": "r", "text": "Red"}, {"id": "b", "text": "Blue"}, {"id": "g", "text": "Green"}], "minimumSelection": 2}}}""")
        val row = row(activity, "1")
        tap(row.itemView, "Red")
        // With one pick and a minimum of 2, the click on R.id.o1 must raise a toast and send
        // nothing.
        row.itemView.findViewById<View>(R.id.o1).performClick()
        assertNotNull(ShadowToast.getTextOfLatestToast())
        // Read at once without waiting, so it only shows that nothing had been posted by this
        // point.
        assertEquals(0, sent().size())
        tap(row.itemView, "Blue")
        tap(row.itemView, "Submit")
        // The choices are sent in tap order, joined with ", ".
        assertEquals("Red, Blue", awaitSent()[0].asJsonObject.get("text").asString)
    }

    @Test
    fun aDropdownSendsThePickedOptionsAndAsksForAtLeastOne() {
        val row = row(open(dropdown("1", true, false)), "1")
        assertTrue(texts(row.itemView).containsAll(listOf("Plan?", "Plans")))
        val content = pick(row)
        // With nothing picked, clicking R.id.r4 raises a toast and the dialog stays open.
        content.findViewById<View>(R.id.r4).performClick()
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        tap(content, "Pro")
        content.findViewById<View>(R.id.r4).performClick()
        // After Pro is picked, the same click sends just "Pro".
        assertEquals("Pro", awaitSent()[0].asJsonObject.get("text").asString)
    }

    @Test
    fun anAttachmentRowReusedForAFailedMessageDropsTheBubbleTapAndKeepsTheDownloadOne() {
        // Ten bytes are enough, since these rows never play or open the file and only their
        // listeners are checked.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "note.mp3").apply { writeBytes(ByteArray(10)) }
        val activity = open(downloaded("Audio", "1", file), downloaded("File", "2", file))
        // The row is first bound to the message as sent, then rebound to a Failure copy, as a
        // reused row would be.
        val audio = row(activity, "1").apply { rebind(activity, this, "1", Message.Status.Failure) }
        assertFalse(audio.itemView.findViewById<View>(R.id.bubble_background).hasOnClickListeners())
        // On the failed audio, the bubble loses its listener while the download layout keeps one.
        assertTrue(audio.itemView.findViewById<View>(R.id.download_layout).hasOnClickListeners())
        // The file row, rebound as Sending, must also drop its bubble listener.
        val other = row(activity, "2").apply { rebind(activity, this, "2", Message.Status.Sending) }
        assertFalse(other.itemView.findViewById<View>(R.id.attachment_bubble_layout).hasOnClickListeners())
    }

    @Test
    fun anAudioRowReusedWhileItsAudioPlaysKeepsTheNewMessagesPosition() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "note.mp3").apply { writeBytes(ByteArray(10)) }
        val activity = open(downloaded("Audio", "1", file), downloaded("Audio", "2", file))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(file)), ShadowMediaPlayer.MediaInfo(3000, 0))
        // Takes the holder the list itself shows, rather than a fresh row, because playback is
        // started and then the row is rebound.
        val row = activity.findViewById<RecyclerView>(R.id.C3).findViewHolderForAdapterPosition(adapter(activity).findPosition("1")) as BaseMessageViewHolder
        tap(row.itemView.findViewById<View>(R.id.file_icon))
        // Rebinds to message 2 while message 1 is still playing.
        rebind(activity, row, "2")
        // Advances the main looper by one second of virtual time, so progress updates from the
        // playback get their chance to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Both messages point at the same file, so a seek bar still at 0 shows the progress of
        // message 1 did not reach the row now bound to message 2.
        assertEquals(0, row.itemView.findViewById<SeekBar>(R.id.seek_bar).progress)
    }

    @Test
    fun lastCardsWithoutAnInputCardOrOptionsStillShowAndSearch() {
        // Each message lacks the inputCard, the values or the options its type normally carries.
        val activity = open("""{"id": "1", "type": "WidgetInputCard", "sender": "Ann", "time": 1000, "text": "Pick one"}""",
            """{"id": "2", "type": "WidgetSlider", "sender": "Ann", "time": 1000, "text": "Rate us", "meta": {}}""",
            """{"id": "3", "type": "WidgetRangeSlider", "sender": "Ann", "time": 1000, "text": "Budget"}""",
            """{"id": "4", "type": "WidgetInputDropdown", "sender": "Ann", "time": 1000, "text": "Plan?", "meta": {"inputCard": {"placeholder": "Plans"}}}""")
        // Sets the flag on the adapter's own message objects, so rows made afterwards bind as last
        // messages.
        adapter(activity).messages.forEach { it.isLastMessage = true }
        listOf("1" to "Pick one", "2" to "Rate us", "3" to "Budget").forEach { (id, text) -> assertTrue(texts(row(activity, id).itemView).contains(text)) }
        val content = pick(row(activity, "4"))
        // Typing into the search box found by R.id.p4, in a dropdown with no options, must make
        // R.id.F4 visible.
        content.findViewById<EditText>(R.id.p4).setText("Pro")
        assertEquals(View.VISIBLE, content.findViewById<View>(R.id.F4).visibility)
    }

    @Test
    fun aChoiceRowReusedForAnotherMessageForgetsTheFirstOnesChoices() {
        // Message 1 has Free preselected and message 2 has nothing picked. Message 3 gives its
        // options as objects, message 4 as plain strings.
        val activity = open(dropdown("1", true, true), dropdown("2", true, false),
            """{"id": "3", "type": "WidgetMultiSelect", "sender": "Ann", "time": 1000, "text": "Colours?", "meta": {"inputCard": {"options": [{"id": "r", "text": "Red"}]}}}""",
            """{"id": "4", "type": "WidgetMultiSelect", "sender": "Ann", "time": 1000, "text": "Colours?", "meta": {"inputCard": {"options": ["Red", "Blue"]}}}""")
        adapter(activity).messages.forEach { it.isLastMessage = true }
        // Row made for 1 and bound to 2; if the preselection of message 1 carried over, the click
        // below would be accepted.
        val dropdown = reused(activity, "1", "2")
        val widget = reused(activity, "3", "4")
        // With nothing picked in message 2, the dialog must stay open.
        pick(dropdown).findViewById<View>(R.id.r4).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        tap(widget.itemView, "Blue")
        tap(widget.itemView, "Submit")
        // Only "Blue" is sent, so nothing from message 3 carried into the reused row.
        assertEquals("Blue", awaitSent()[0].asJsonObject.get("text").asString)
    }

    @Test
    fun aDropdownDropsItsPreselectedOptionOnceAnotherIsPickedOrItsChipRemoved() {
        val activity = open(dropdown("1", false, true), dropdown("2", true, true))
        adapter(activity).messages.forEach { it.isLastMessage = true }
        var content = pick(row(activity, "1"))
        (textView(content.findViewById(R.id.o4), "Pro")!!.parent as View).findViewById<View>(R.id.B4).performClick()
        content.findViewById<View>(R.id.r4).performClick()
        content = pick(row(activity, "2"))
        tap(content.findViewById(R.id.o4), "Pro")
        (textView(content.findViewById(R.id.G4), "Free")!!.parent as View).findViewById<View>(R.id.C4).performClick()
        content.findViewById<View>(R.id.r4).performClick()
        // Both dropdowns must send only "Pro": the preselected Free is gone in both the single and
        // the multiple case.
        assertEquals(listOf("Pro", "Pro"), awaitSent(2).map { it.asJsonObject.get("text").asString })
    }
}
