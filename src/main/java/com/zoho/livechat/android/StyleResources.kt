/*
 * Re-exports one menu resource id, equal to the same-named R.menu field.
 */
package com.zoho.livechat.android

/** Menus. */
object StyleResources {
    const val image_viewer_menu = R.menu.image_viewer_menu
}
