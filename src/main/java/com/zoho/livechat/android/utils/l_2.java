/*
 * Reads the departments saved as JSON under "android_channel" in the library's preferences and
 * turns each entry of its "departments" list into a Department. If there are no preferences yet or
 * the key is missing, it returns an empty list rather than null.
 */
package com.zoho.livechat.android.utils;

import android.content.SharedPreferences;

import com.zoho.livechat.android.models.Department;

import java.util.ArrayList;
import java.util.Hashtable;

import json.ListJsonUtils;
import ui.UiUtils;

public class l_2 {

    /** The departments saved under "android_channel"; empty when none are saved. */
    public static ArrayList<Department> a() {
        ArrayList<Department> departments = new ArrayList<>();
        SharedPreferences preferences = UiUtils.getPreferences();
        String channel = preferences != null ? preferences.getString("android_channel", null) : null;
        if (channel != null) {
            // The saved text must be a JSON object. Its departments entry, when present, must be a
            // list of objects, which ListJsonUtils gives back as an ArrayList of Hashtable.
            ArrayList saved = (ArrayList) ((Hashtable) ListJsonUtils.parse(channel)).get("departments");
            if (saved != null) {
                for (Object department : saved) {
                    departments.add(new Department((Hashtable) department));
                }
            }
        }
        return departments;
    }
}
