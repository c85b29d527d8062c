/*
 * Reads each field straight from the wrapped Hashtable on every call, through
 * LiveChatUtil.getString. Nothing is cached, so later changes to the table show up.
 */
package com.zoho.livechat.android.models;

import com.zoho.livechat.android.utils.LiveChatUtil;

import java.util.Hashtable;

/** A department saved in the "android_channel" preference; available when its status is "available". */
public class Department {

    private final Hashtable department;

    public Department(Hashtable department) {
        this.department = department;
    }

    public String getId() {
        return LiveChatUtil.getString(department.get("id"));
    }

    public String getName() {
        return LiveChatUtil.getString(department.get("name"));
    }

    /**
     * With the literal first, a null from getString gives false rather than an exception, and
     * "Available" also matches.
     */
    public boolean isAvailable() {
        return "available".equalsIgnoreCase(LiveChatUtil.getString(department.get("status")));
    }
}
