package com.zoho.livechat.android.constants;

public class SalesIQConstants {

    public static class Error {

        /** Error codes the server gives for a failed chat transfer. */
        public enum Codes {
            NO_ONLINE_USER_IN_DEPARTMENT(1101),
            CHAT_TRANSFER_ALREADY_IN_PROGRESS(1102);

            public final int code;

            Codes(int code) {
                this.code = code;
            }
        }
    }
}
