/*
 * Shows a short toast naming a refused permission, and does nothing when no application context is
 * available.
 */
package com.zoho.livechat.android.utils;

import android.content.Context;
import android.widget.Toast;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

public class PermissionUtil {

    /** Tells the user the permission (e.g. android.permission.CAMERA) was refused. */
    public static void onPermissionDenied(String permission) {
        Context context = MobilistenInitProvider.applicationContext();
        if (context != null) {
            // "android.permission.CAMERA" gives "CAMERA"; a name with no dot is kept whole, since
            // lastIndexOf gives -1 and the substring starts at 0.
            String name = permission.substring(permission.lastIndexOf('.') + 1);
            MobilistenUtil.showToast(context.getString(R.string.siq_permission_denied, name), Toast.LENGTH_SHORT);
        }
    }
}
