/*
 * A static wrapper that returns the LocalBroadcastManager for the given context, for in-process
 * broadcasts.
 */
package broadcast;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalBroadcaster {

    public static LocalBroadcastManager getInstance(Context context) {
        return LocalBroadcastManager.getInstance(context);
    }
}
