package com.zoho.livechat.android.ui.fragments

import androidx.fragment.app.Fragment

/** A screen shown inside ChatActivity; it may take the back press first. */
abstract class BaseChatFragment : Fragment() {
    /** Returns true when the press was handled here. */
    open fun onBackPressed(): Boolean = false
}
