package com.zoho.livechat.android.utils

object ImageUtils {

    // section: rows

    // section: screen
}
