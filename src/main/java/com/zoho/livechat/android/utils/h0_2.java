package com.zoho.livechat.android.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import form.ChatDetails;
import form.SalesIQForm;
import ui.UiUtils;

/** The visitor form and the last operator status, kept in the library's preferences. */
public class h0_2 {

    /** Whether the server sent an empty form. */
    public static void Q(boolean formEmpty) {
        UiUtils.getPreferences().edit().putBoolean("form_empty", formEmpty).apply();
    }

    /** Keeps the field of a "conversation" form, as JSON. */
    public static void J(ChatDetails field) {
        UiUtils.getPreferences().edit().putString("form_conversation_field", new Gson().toJson(field)).apply();
    }

    /** Keeps the form, as JSON. */
    public static void M(SalesIQForm form) {
        UiUtils.getPreferences().edit().putString("form", new Gson().toJson(form)).apply();
    }

    /** The last operator status given to K; null before the first. */
    public static Boolean z() {
        SharedPreferences preferences = UiUtils.getPreferences();
        return preferences.contains("operator_online") ? preferences.getBoolean("operator_online", false) : null;
    }

    public static void K(boolean online) {
        UiUtils.getPreferences().edit().putBoolean("operator_online", online).apply();
    }
}
