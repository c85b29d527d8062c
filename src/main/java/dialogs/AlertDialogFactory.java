/*
 * Gives a fresh AppCompat AlertDialog.Builder for the context, so each caller configures and shows
 * its own dialog.
 */
package dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Builders for the library's dialogs.
 */
public class AlertDialogFactory {

    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }
}
