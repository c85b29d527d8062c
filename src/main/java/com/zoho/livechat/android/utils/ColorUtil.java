package com.zoho.livechat.android.utils;

public class ColorUtil {

    // section: rows

    // section: screen
}
