/*
 * Re-exports theme attribute ids under the names of their R.attr fields. Each value is an
 * attribute id, not a resolved value: look it up against the current theme, as with
 * Theme.resolveAttribute, to read what the theme sets.
 */
package com.zoho.livechat.android

/** Theme colour attributes. */
object g_2 {
    const val A1 = R.attr.A1
    const val B1 = R.attr.B1
    const val H = R.attr.H
    const val L = R.attr.L
    const val M = R.attr.M
    const val N = R.attr.N
    const val O = R.attr.O
    const val T = R.attr.T
    const val U = R.attr.U
    const val a = R.attr.a
    const val c1 = R.attr.c1
    const val j = R.attr.j
    const val l1 = R.attr.l1
    const val m1 = R.attr.m1
    const val o1 = R.attr.o1
    const val p1 = R.attr.p1
    const val q1 = R.attr.q1
    const val r1 = R.attr.r1
    const val s1 = R.attr.s1
    const val t1 = R.attr.t1
    const val w1 = R.attr.w1
    const val x1 = R.attr.x1
    const val y1 = R.attr.y1
    const val z1 = R.attr.z1
}
