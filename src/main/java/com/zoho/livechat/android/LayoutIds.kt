/*
 * Re-exports two layout resource ids, each equal to its same-named R.layout field.
 */
package com.zoho.livechat.android

/** Layouts. */
object LayoutIds {
    const val image_viewer_fragment = R.layout.image_viewer_fragment
    const val phrase_item_layout = R.layout.phrase_item_layout
}
