package com.zoho.livechat.android.modules.common.ui;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

public class LauncherUtil {

    /** Tells the launcher to refresh its visibility from the saved "embedstatus". */
    public static void N() {
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshlauncher");
        LocalBroadcastManager.getInstance(MobilistenInitProvider.application()).sendBroadcast(intent);
    }
}
