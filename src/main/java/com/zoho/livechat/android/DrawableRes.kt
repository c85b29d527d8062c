/*
 * Re-exports drawable resource ids under the names of their R.drawable fields, so other code can
 * reach them through one object. Each value is an int id to pass to resource loaders, not a
 * drawable.
 */
package com.zoho.livechat.android

/** Drawables. */
object DrawableRes {
    const val bubble_background = R.drawable.bubble_background
    const val download_icon = R.drawable.download_icon
    const val failed_icon = R.drawable.failed_icon
    const val file_icon = R.drawable.file_icon
    const val navigation_back = R.drawable.navigation_back
    const val open_file_icon = R.drawable.open_file_icon
    const val pause_icon = R.drawable.pause_icon
    const val play_icon = R.drawable.play_icon
    const val progress_action_icon = R.drawable.progress_action_icon
    const val retry_icon = R.drawable.retry_icon
    const val slider_thumb = R.drawable.slider_thumb
}
