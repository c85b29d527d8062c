package com.zoho.livechat.android.utils;

public class PermissionUtil {

    /** Tells the user the permission (e.g. android.permission.CAMERA) was refused. */
    public static void onPermissionDenied(String permission) {
        android.content.Context context = com.zoho.livechat.android.provider.MobilistenInitProvider.applicationContext();
        if (context != null) {
            String name = permission.substring(permission.lastIndexOf('.') + 1);
            MobilistenUtil.showToast(context.getString(com.zoho.livechat.android.R.string.siq_permission_denied, name), android.widget.Toast.LENGTH_SHORT);
        }
    }
}
