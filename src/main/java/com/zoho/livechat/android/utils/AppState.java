package com.zoho.livechat.android.utils;

import android.net.Uri;

public class AppState {

    /** Where the camera writes the photo being taken; read when its result arrives (request code 1). */
    public static Uri imageUri;
}
