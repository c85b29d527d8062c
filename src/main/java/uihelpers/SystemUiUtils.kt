package uihelpers

import android.app.Activity
import android.view.View

object SystemUiUtils {
    /** Shows or hides the status and navigation bars of the activity's window. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun setSystemUiVisible(activity: Activity?, visible: Boolean) {
        val decorView = activity?.window?.decorView ?: return
        decorView.systemUiVisibility = if (visible) {
            View.SYSTEM_UI_FLAG_VISIBLE
        } else {
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
