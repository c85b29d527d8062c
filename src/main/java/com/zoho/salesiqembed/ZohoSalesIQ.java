package com.zoho.salesiqembed;

import com.zoho.livechat.android.modules.knowledgebase.ui.listeners.OpenResourceListener;

/**
 * Stand-in for the library's public entry: opening knowledge-base resources through the app.
 */
public class ZohoSalesIQ {

    public enum ResourceType {
        Articles
    }

    /** Opens resources (articles) by handing them to the opener the app sets. */
    public static class d_2 {

        /** The app's way to show a resource; returns whether it did. */
        public interface ResourceOpener {
            boolean open(ResourceType type, String id);
        }

        private static ResourceOpener opener;

        public static void setResourceOpener(ResourceOpener resourceOpener) {
            opener = resourceOpener;
        }

        /** Hands the resource to the app's opener; listener hears onFailure(404) when none is set or it could not open it. */
        public static void n(ResourceType type, String id, OpenResourceListener listener) {
            ResourceOpener current = opener;
            if (current != null && current.open(type, id)) {
                listener.onSuccess();
            } else {
                listener.onFailure(404, "The " + type + " resource " + id + " could not be opened");
            }
        }
    }
}
