/*
 * Shows lines of text in a ListView inside an AppCompat alert dialog. setItems stores the list,
 * and show builds the adapter over it and opens the dialog. Items set after show do not reach a
 * dialog that is already open.
 */
package dialogs

import android.content.Context
import android.content.DialogInterface
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AlertDialog

/** Lists lines of text with a positive and a negative button, both reported to [listener]. */
class ListDialog(private val context: Context?, private val listener: DialogInterface.OnClickListener) {
    private var items: List<String> = emptyList()

    fun setItems(items: List<String>) {
        this.items = items
    }

    fun show(): AlertDialog? {
        // With a null context no dialog is built and show returns null.
        val context = context ?: return null
        val list = ListView(context)
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items)
        return AlertDialog.Builder(context)
            .setView(list)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .show()
    }
}
