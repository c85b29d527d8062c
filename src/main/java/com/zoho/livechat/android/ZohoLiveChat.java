package com.zoho.livechat.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

public class ZohoLiveChat {

    /** Null until the application is known. */
    public static ApplicationManager getApplicationManager() {
        return MobilistenInitProvider.application() != null ? new ApplicationManager(MobilistenInitProvider.application()) : null;
    }

    public static class ApplicationManager {

        public final Context appContext;
        private final Handler handler = new Handler(Looper.getMainLooper());

        ApplicationManager(Context appContext) {
            this.appContext = appContext;
        }

        /** A handler that runs posted tasks on the main thread. */
        public Handler m() {
            return handler;
        }

        /** The context for toasts and dialogs shown outside a screen: the application's. */
        public Context getCurrentContext() {
            return appContext;
        }
    }
}
