/*
 * Sets a Toolbar's subtitle for Java callers; null or empty text leaves the toolbar without a
 * subtitle.
 */
package uihelpers

import androidx.appcompat.widget.Toolbar

object ToolbarUtils {
    @JvmStatic
    fun setSubtitle(toolbar: Toolbar, subtitle: String?) {
        toolbar.subtitle = subtitle
    }
}
