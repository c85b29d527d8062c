/*
 * Shows a chat's images in a full-screen pager on a black background, starting at the image whose
 * id matches the "message_id" argument. onViewCreated binds the views, hides the chat activity's
 * toolbar and posts setupToolbar, which reads the arguments, asks the activity-scoped view model
 * to load the chat's images and feeds each emitted list into the pager adapter. Page selection
 * copies the chosen image's id, name, time and file into fields that the toolbar text and the
 * share and save menu actions read. A local broadcast registered in onResume and unregistered in
 * onPause toggles the toolbar, and storagePermissionPending stops onPause from restoring the chat
 * UI while a permission dialog is showing.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.zoho.livechat.android.DrawableRes
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.StyleResources
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.adapters.ImagePagerAdapter
import com.zoho.livechat.android.ui.fragments.BaseChatFragment
import com.zoho.livechat.android.utils.MobilistenUtil
import filehelpers.ImageLoader
import utils.ObjectUtil
import uihelpers.SystemUiUtils
import uihelpers.ToolbarUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class ImageViewerFragment : BaseChatFragment() {
    /**
     * Scoped to the host activity, so the image list outlives this fragment's view.
     */
    private lateinit var viewModel: ImageViewerViewModel
    private lateinit var toolbar: Toolbar
    private lateinit var imagePager: ImagePager
    private lateinit var adapter: ImagePagerAdapter

    /**
     * Message time in milliseconds, first taken from the "time" argument and then from each
     * selected page; the subtitle is built from it.
     */
    private var messageTime: Long = 0
    /**
     * File of the image currently shown; onPermissionResult saves this file once permission is
     * granted.
     */
    private var imageFile: File? = null
    private var toolbarReceiver: BroadcastReceiver? = null

    /**
     * Set just before the permission dialog opens, because that dialog pauses the fragment;
     * onPause then leaves the immersive UI in place, and onResume clears the flag.
     */
    private var storagePermissionPending = false
    private var chatId: String = ""
    private var displayName: String? = ""
    private var fileName: String = ""
    private var messageId: String = ""
    private var mimeType: String = ""

    /**
     * Registered in a property initializer so the launcher exists before the fragment starts, as
     * the Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        onPermissionResult(isGranted)
    }

    /**
     * Changes the given calendar in place and returns it; a time of 14:35:12.500 becomes
     * 00:00:00.000 on the same day in the default time zone.
     */
    private fun toStartOfDay(calendar: Calendar): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    // Toggles the toolbar and system UI visibility on each broadcast
    private fun createToolbarReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The toolbar's current visibility decides the direction; INVISIBLE rather than
                // GONE keeps its layout space, so the pager does not jump.
                if (toolbar.visibility == View.VISIBLE) {
                    SystemUiUtils.setSystemUiVisible(activity, false)
                    toolbar.visibility = View.INVISIBLE
                } else {
                    SystemUiUtils.setSystemUiVisible(activity, true)
                    toolbar.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun formatDate(time: Long): String {
        val formatter = SimpleDateFormat("yyyy", Locale.getDefault())
        // The result is discarded; format is called only so the formatter's internal calendar
        // holds the current time and its year can be read.
        formatter.format(System.currentTimeMillis())
        val presentYear = formatter.calendar.get(Calendar.YEAR)
        formatter.format(time)
        val year = formatter.calendar.get(Calendar.YEAR)
        // A time in the current year shows only month and day, while an earlier year adds a
        // two-digit year.
        formatter.applyPattern(
            if (presentYear == year)
                "MMM dd"
            else
                "MMM dd, yy"
        )
        return formatter.format(time)
    }

    /**
     * Runs from toolbar.post, after the view is attached, so the visible display frame measured
     * below already reflects the system bars.
     */
    private fun setupToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (activity?.window != null) {
                val params = activity?.window?.attributes
                if (params != null) {
                    params.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                activity?.window?.setAttributes(params)
            }

            val rect = Rect()
            activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
            // The window draws into the cutout area, so a top margin equal to the visible frame's
            // top keeps the toolbar below the status bar and cutout.
            val layoutParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = rect.top
            toolbar.layoutParams = layoutParams
        }

        if (context != null) {
            toolbar.navigationIcon = ResourcesCompat.getDrawable(
                requireContext().resources,
                DrawableRes.navigation_back,
                context?.theme
            )
        }
        toolbar.setNavigationOnClickListener {
            onNavigationClick(it)
        }

        toolbar.inflateMenu(StyleResources.image_viewer_menu)
        if (toolbar.overflowIcon != null) {
            // Tinted white so the overflow icon shows against the black pager.
            toolbar.overflowIcon?.colorFilter = PorterDuffColorFilter(
                Color.WHITE, PorterDuff.Mode.SRC_ATOP
            )
        }
        toolbar.setOnMenuItemClickListener { item ->
            onMenuItemClick(
                item
            )
        }
        val bundle = arguments
        if (bundle != null) {
            // Missing string arguments become empty strings, except displayName, which can stay
            // null.
            chatId = bundle.getString("chat_id") ?: ""
            messageId = bundle.getString("message_id") ?: ""
            displayName = bundle.getString("display_name")
            fileName = bundle.getString("file_name") ?: ""
            messageTime = bundle.getLong("time")

            // Takes the text after the last dot; with no dot lastIndexOf gives -1, so the whole
            // name is looked up, and "photo.jpg" gives "jpg" and then "image/jpeg".
            mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf(".") + 1)) ?: ""
        }

        viewModel.loadImages(chatId)

        adapter = ImagePagerAdapter(requireActivity(), emptyList())
        imagePager.adapter = adapter

        // Each emission replaces the adapter's data and then jumps, without animation, to the
        // image whose imageid equals messageId; if none matches, the pager position and imageFile
        // stay unchanged.
        lifecycleScope.launch {
            viewModel.images.collectLatest { images ->
                adapter.updateImages(images)
                adapter.notifyDataSetChanged()

                for (index in images.indices) {
                    if (images[index].imageid == messageId) {
                        imageFile = images[index].file
                        imagePager.setCurrentItem(index, false)
                        break
                    }
                }

            }
        }

        // The title and subtitle first come from the arguments; onPageSelected rewrites both when
        // the page changes.
        toolbar.title = displayName
        ToolbarUtils.setSubtitle(
            toolbar,
            formatMessageTime(messageTime) + ", " + ObjectUtil.formatTime(messageTime)
        )

        imagePager.addOnPageChangeListener(PageChangeListener(this))
    }

    private fun onNavigationClick(v: View) {
        onBackPressed()
    }

    /**
     * Reads the file at the pager's current index from the view model's latest list; the extension
     * keeps its dot, so "a.png" gives ".png", and a name with no dot is passed whole.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean {
        val images = viewModel.images.value
        val imageFile = images[imagePager.currentItem].file
        var extension = fileName
        if (extension.contains(".")) {
            extension = fileName.substring(fileName.lastIndexOf("."))
        }
        if (item.itemId == ViewIds.share_image) {
            ImageLoader.shareFile(requireContext(), extension, null, imageFile)
        } else if (item.itemId == ViewIds.save_image) {
            // On API 23 to 28 a missing storage permission is requested and the method returns, so
            // the save happens later in onPermissionResult; on API 29 and above the save runs with
            // no check.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        storagePermissionPending = true
                        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        return false
                    }
                }
            } else {
                // On API 22 and below, permissions are granted at install, so if the check fails
                // here nothing is saved and no request is made.
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
            ImageLoader.saveFile(requireContext(), null, fileName, imageFile)
        }
        // Returns false in every branch.
        return false
    }

    /**
     * Saves the imageFile field, which the collector or page selection last set, rather than
     * reading the pager again.
     */
    private fun onPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            ImageLoader.saveFile(requireContext(), null, fileName, imageFile)
        } else {
            MobilistenUtil.showToast(
                resources.getString(StringIds.permission_storagedenied),
                Toast.LENGTH_SHORT
            )
        }
    }

    /**
     * Compares against midnight today and midnight yesterday; at 10:00, a message from 08:00 gives
     * "today", one from 23:00 the day before gives "yesterday", and one from two days back goes to
     * formatDate, as does a time exactly at yesterday's midnight.
     */
    fun formatMessageTime(time: Long): String? {
        val today = toStartOfDay(Calendar.getInstance())
        val yesterday = toStartOfDay(Calendar.getInstance().apply { add(Calendar.DATE, -1) })

        return when {
            time > today.timeInMillis -> {
                // Reading resources throws when the fragment is not attached, so the application
                // context's resources are used instead, and null is returned if those are missing
                // too.
                val res = try {
                    resources
                } catch (e: Throwable) {
                    MobilistenInitProvider.applicationContext()?.resources
                    ?: return null
                }
                res.getString(StringIds.today)
            }

            time <= yesterday.timeInMillis -> {
                formatDate(time)
            }

            else -> {
                val res = try {
                    resources
                } catch (e: Throwable) {
                    MobilistenInitProvider.applicationContext()?.resources
                    ?: return null
                }
                res.getString(StringIds.yesterday)
            }
        }
    }

    /**
     * Pops this fragment's back stack entry at once; gives false when there is no activity or
     * nothing to pop.
     */
    override fun onBackPressed(): Boolean {
        return activity?.supportFragmentManager?.popBackStackImmediate() ?: false
    }

    /**
     * Only onPageSelected does anything; the scroll callbacks are empty.
     */
    class PageChangeListener(private val fragment: ImageViewerFragment) :
        ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            fragment.viewModel.let { viewModel ->
                if (position < viewModel.images.value.size) {
                    val item = viewModel.images.value[position]
                    fragment.messageId = item.imageid
                    fragment.fileName = item.fileName ?: ""
                    fragment.messageTime = item.time
                    // This assigns the extension that getFileExtensionFromUrl returns, not a MIME
                    // type.
                    fragment.mimeType = MimeTypeMap.getFileExtensionFromUrl(fragment.fileName)
                    fragment.imageFile = item.file
                    fragment.toolbar.title = item.displayName
                    ToolbarUtils.setSubtitle(
                        fragment.toolbar,
                        fragment.formatMessageTime(fragment.messageTime) + ", " + ObjectUtil.formatTime(fragment.messageTime)
                    )
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.image_viewer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before setupToolbar, which the post below runs later and which uses the view
        // model.
        viewModel = ViewModelProvider(requireActivity())[ImageViewerViewModel::class.java]

        // Sets the short-edge cutout mode at once; setupToolbar sets it again before it measures
        // the display frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (activity?.window != null) {
                val params = activity?.window?.attributes
                if (params != null) {
                    params.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                activity?.window?.setAttributes(params)
            }
        }

        // Created once and reused by every resume and pause pair, which register and unregister
        // this same instance.
        if (toolbarReceiver == null) {
            toolbarReceiver = createToolbarReceiver()
        }

        // The layout must contain this id, or the non-null assertion throws.
        imagePager = view.findViewById(ViewIds.siq_imagepager)!!
        imagePager.setBackgroundColor(Color.BLACK)

        if (activity != null) {
            (activity as? ChatActivity)?.setToolbarVisibility(View.GONE)
        }

        toolbar = view.findViewById(ViewIds.siq_chatimagesview_toolbar)!!
        // Deferred until the toolbar is attached, so the window insets and layout params can be
        // read.
        toolbar.post {
            setupToolbar()
        }
    }

    override fun onPause() {
        super.onPause()
        if (activity == null) return

        // Relies on onViewCreated having created the receiver before the first pause.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(toolbarReceiver!!)
        // When the pause comes from the permission dialog, the chat toolbar and system UI stay
        // hidden, so the dialog returns to an unchanged viewer.
        if (!storagePermissionPending) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }
            (activity as? ChatActivity)?.setToolbarVisibility(View.VISIBLE)
            SystemUiUtils.setSystemUiVisible(activity, true)
        }
    }

    /**
     * Puts the window back to the default cutout mode that onViewCreated and setupToolbar changed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.apply {
                setAttributes(activity?.window?.attributes?.apply {
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared before the activity check, so the flag resets on every resume, including the
        // return from the permission dialog.
        storagePermissionPending = false
        if (activity == null) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
        (activity as? ChatActivity)?.setToolbarVisibility(View.GONE)
        // Listens only for local broadcasts whose action is "201", and only while the fragment is
        // resumed.
        LocalBroadcastManager.getInstance(
            requireActivity()
        ).registerReceiver(toolbarReceiver!!, IntentFilter("201"))
    }
}
