package utils

import android.content.Context
import android.util.TypedValue
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ObjectUtil {
    /** Numbers and numeric strings give their value as a long; anything else gives 0. */
    @JvmStatic
    fun toLongValue(value: Any?): Long = (value as? Number)?.toLong() ?: value?.toString()?.trim()?.toLongOrNull() ?: 0L

    /** Reads the whole stream as UTF-8 text and closes it. */
    @JvmStatic
    fun readString(stream: InputStream): String = stream.bufferedReader().use { it.readText() }

    /** True when the context's theme sets an accent colour. */
    @JvmStatic
    fun isThemeEnabled(context: Context?): Boolean =
        context != null && context.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, TypedValue(), true)

    @JvmStatic
    fun isNull(value: Any?): Boolean = value == null

    @JvmStatic
    fun isNotNull(value: Any?): Boolean = value != null

    @JvmStatic
    fun formatTime(time: Long?): String = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(time ?: 0L))
}

fun Any?.isNotNull(): Boolean = this != null
