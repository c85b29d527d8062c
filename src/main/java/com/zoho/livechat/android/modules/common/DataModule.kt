package com.zoho.livechat.android.modules.common

import com.google.gson.Gson

object DataModule {
    private val instance: Gson by lazy { Gson() }

    @JvmStatic
    fun getGson(): Gson = instance

    /** The same Gson, under the name the input rows call. */
    @JvmStatic
    fun a(): Gson = instance
}
