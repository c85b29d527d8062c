/*
 * Re-exports three drawable resource ids, each equal to its same-named R.drawable field.
 */
package com.zoho.livechat.android

/** Drawables. */
object j_2 {
    const val K1 = R.drawable.K1
    const val L1 = R.drawable.L1
    const val k3 = R.drawable.k3
}
