package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent

internal fun ChatFragment.launchFilePicker(intent: Intent) {
    activity?.let {
        // Does nothing when detached; the result returns to the activity with request code 0.
        it.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0)
    }
}
