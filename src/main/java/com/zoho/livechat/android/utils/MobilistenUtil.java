package com.zoho.livechat.android.utils;

public class MobilistenUtil {

    // section: rows

    // section: screen
}
