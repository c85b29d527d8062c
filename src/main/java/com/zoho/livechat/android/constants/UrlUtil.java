package com.zoho.livechat.android.constants;

import android.content.Context;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.utils.LiveChatUtil;

import ui.UiUtils;

public class UrlUtil {

    /** The server's address: the "server_url" setting, else the siq_server_url string. */
    public static String getServerUrl() {
        Context context = MobilistenInitProvider.application();
        return UiUtils.getPreferences().getString("server_url", context.getString(R.string.siq_server_url));
    }

    public static String getBaseUrl() {
        return getServerUrl();
    }

    public static String d() {
        return getServerUrl();
    }

    /** The photo address of the operator with the given id; the original size, or a thumbnail. */
    public static String b(String operatorId, boolean original) {
        String url = d() + String.format("/visitor/v2/%1$s/operators/%2$s/photo", LiveChatUtil.getScreenName(), operatorId);
        return original ? url : url + "?thumbnail=true";
    }
}
