package com.zoho.livechat.android.ui.adapters

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import com.zoho.livechat.android.modules.messages.ui.ImageViewerViewModel

/** One page an image file; a tap on a page sends the "201" broadcast that toggles the viewer's toolbar. */
class ImagePagerAdapter(private val context: Context, private var images: List<ImageViewerViewModel.ImageItem>) : PagerAdapter() {

    fun updateImages(images: List<ImageViewerViewModel.ImageItem>) {
        this.images = images
    }

    override fun getCount(): Int = images.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        images[position].file?.let { imageView.setImageBitmap(BitmapFactory.decodeFile(it.absolutePath)) }
        imageView.setOnClickListener {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("201"))
        }
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    // Pages are rebuilt when the list changes, so a removed image does not stay on screen.
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE
}
