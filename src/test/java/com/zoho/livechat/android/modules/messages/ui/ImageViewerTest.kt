/*
 * Tests the full-screen image viewer opened from the chat. setUp writes three small files named
 * image0 to image2 and puts a chat whose image messages from Ann, Bob and Cid, one minute apart,
 * point at them through extras.localFilePath, plus one text message. It then opens ChatActivity.
 * openSecondImage waits for all four rows, fires the fragment's image click for Bob's message and
 * waits until the pager shows page 1, then returns the viewer's toolbar and pager. The tests check
 * the title and subtitle per page, the share chooser, the MediaStore save, the toolbar toggle
 * broadcast, and back navigation after a save with the SDK level set to 28.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonParser
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import start.ChatScreenStart
import stubs.StandInServer
import utils.ObjectUtil
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageViewerTest {
    private lateinit var server: StandInServer
    private lateinit var screen: ActivityController<ChatActivity>
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Image i is stamped time + i * 60000 ms; the text message gets time itself.
     */
    private val time = 1_600_000_000_000L

    @Before
    fun setUp() {
        server = StandInServer.start(0, null)
        // Every file holds the bytes 1, 2, 3, which the save test compares against.
        val images = listOf("Ann", "Bob", "Cid").mapIndexed { i, sender ->
            val file = File(app.filesDir, "image$i.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            """{"id": "i$i", "type": "Image", "sender": "$sender", "time": ${time + i * 60_000}, "attachment": {"type": "image/png", "fileName": "image$i.png"},
               "extras": {"localFilePath": "${file.path}"}}"""
        }
        // t1 adds a fourth row but no image, so the pager is expected to have three pages.
        val chat = """{"chat": {"chid": "c1", "convId": "v1", "visitorId": "vis1", "status": 2}, "messages": [${images.joinToString()},
            {"id": "t1", "type": "Text", "sender": "Ann", "text": "no image", "time": $time}]}"""
        ChatScreenStart.putChat(JsonParser.parseString(chat).asJsonObject, server.url())
        screen = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("chid", "c1")).setup()
    }

    @After
    fun tearDown() {
        screen.pause().stop().destroy()
        server.stop()
    }

    private fun openSecondImage(): Pair<Toolbar, ImagePager> {
        val activity = screen.get()
        val fragment = activity.supportFragmentManager.fragments.first { it is ChatFragment } as ChatFragment
        ChatScreenStart.waitFor { fragment.messagesAdapter!!.itemCount == 4 }
        // Calls the click handler directly instead of tapping a row; i1 is Bob's, the second
        // image.
        fragment.chatActions.onImageClick(fragment.messagesAdapter!!.messages.first { it.id == "i1" })
        // The safe call keeps the condition false until the pager exists; page 1 means the images
        // are paged i0, i1, i2.
        ChatScreenStart.waitFor { activity.findViewById<ImagePager>(ViewIds.siq_imagepager)?.currentItem == 1 }
        return activity.findViewById<Toolbar>(ViewIds.siq_chatimagesview_toolbar) to activity.findViewById(ViewIds.siq_imagepager)
    }

    @Test
    fun aTapOnTheSecondImageOpensTheViewerOnItAndASwipeMovesOn() {
        val (toolbar, pager) = openSecondImage()
        assertEquals(3, pager.adapter!!.count)
        assertEquals("Bob", toolbar.title)
        // Title and subtitle are light on the dark bar.
        assertTrue((0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<TextView>().all { Color.luminance(it.currentTextColor) > 0.7f })
        // Bob's image is stamped time + 60000; only the subtitle's end is checked.
        assertTrue(toolbar.subtitle.toString(), toolbar.subtitle.toString().endsWith(", " + ObjectUtil.formatTime(time + 60_000)))
        // Asserted with no waitFor, so the toolbar must follow the page change at once.
        pager.currentItem = 2
        assertEquals("Cid", toolbar.title)
        assertTrue(toolbar.subtitle.toString().endsWith(", " + ObjectUtil.formatTime(time + 120_000)))
    }

    @Test
    fun shareHandsTheShownFileToAShareIntent() {
        val (toolbar, _) = openSecondImage()
        // Runs the menu item as if the user chose it.
        toolbar.menu.performIdentifierAction(ViewIds.share_image, 0)
        // The application's shadow records started activities; the share is expected to go through
        // a chooser.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The stream must name Bob's file, the one shown.
        assertTrue(share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("image1.png"))
    }

    @Test
    fun saveWritesTheShownImageToThePictures() {
        val (toolbar, _) = openSecondImage()
        val saved = ByteArrayOutputStream()
        // With the counter at 0, the save's insert is expected to get id 1, the uri whose stream
        // is registered next, so the written bytes land in saved.
        shadowOf(app.contentResolver).setNextDatabaseIdForInserts(0)
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
        toolbar.menu.performIdentifierAction(ViewIds.save_image, 0)
        assertEquals(listOf<Byte>(1, 2, 3), saved.toByteArray().toList())
        // single() also fails if the save inserts into the images collection more than once.
        val insert = shadowOf(app.contentResolver).insertStatements.single { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        assertEquals("Pictures", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("image1.png", insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
    }

    @Test
    fun theBroadcastHidesAndShowsTheToolbar() {
        val (toolbar, _) = openSecondImage()
        // Each broadcast of action "201" flips the toolbar; waitFor with a condition that never
        // holds just idles the main looper for 200 ms.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("201"))
        ChatScreenStart.waitFor(200) { false }
        assertEquals(View.INVISIBLE, toolbar.visibility)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("201"))
        ChatScreenStart.waitFor(200) { false }
        assertEquals(View.VISIBLE, toolbar.visibility)
    }

    @Test
    fun backFromTheViewerReturnsToTheChatWithItsToolbarAfterASaveOnAndroid9() {
        val (toolbar, _) = openSecondImage()
        val activity = screen.get()
        // The chat's own bar, first child of the content root's first child; it is hidden while
        // the viewer shows.
        val chatBar = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        assertEquals(View.GONE, chatBar.visibility)
        // Storage permission already granted: the save needs no dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Runs the save as on Android 9 (API 28), where the storage permission granted above
        // applies; the finally puts 35 back even if the save throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            toolbar.menu.performIdentifierAction(ViewIds.save_image, 0)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        activity.onBackPressed()
        ChatScreenStart.waitFor(200) { false }
        // Back should close only the viewer fragment, leave the activity running and show the chat
        // bar again.
        assertTrue(activity.supportFragmentManager.fragments.none { it is ImageViewerFragment })
        assertTrue(!activity.isFinishing)
        assertEquals(View.VISIBLE, chatBar.visibility)
    }
}
