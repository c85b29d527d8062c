package com.zoho.livechat.android

/** Strings. */
object n_2 {
    const val c2 = R.string.c2
    const val k2 = R.string.k2
    const val p = R.string.p
    const val s2 = R.string.s2
    const val w2 = R.string.w2
}
