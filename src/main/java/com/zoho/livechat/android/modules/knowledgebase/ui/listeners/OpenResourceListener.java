package com.zoho.livechat.android.modules.knowledgebase.ui.listeners;

/**
 * Hears whether a knowledge-base resource could be opened.
 */
public interface OpenResourceListener {

    void onSuccess();

    void onFailure(int errorCode, String errorMessage);
}
