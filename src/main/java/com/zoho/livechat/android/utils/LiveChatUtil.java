package com.zoho.livechat.android.utils;

public class LiveChatUtil {

    // section: chats

    // section: server

    // section: rows

    // section: screen
}
