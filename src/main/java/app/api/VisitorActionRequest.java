/*
 * Sends one visitor action to the visitor API without blocking the caller. The constructor keeps
 * the visitor id and the flag, and execute starts the thread. run builds the actions URL from the
 * server URL, screen name and visitor id, then POSTs the flag as a JSON body with 30-second
 * connect and read timeouts. Nothing goes back to the caller: the response code, or any exception,
 * is only logged.
 */
package app.api;

import com.zoho.livechat.android.constants.UrlUtil;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Thread that posts the visitor's action (as {"action": bool}) to the server.
 */
public class VisitorActionRequest extends Thread {

    private final String visitorId;
    private final boolean action;

    public VisitorActionRequest(String visitorId, boolean action) {
        this.visitorId = visitorId;
        this.action = action;
    }

    /**
     * Thread.start runs run on a new thread, so calling execute twice on one instance throws
     * IllegalThreadStateException.
     */
    public void execute() {
        start();
    }

    @Override
    public void run() {
        String url = UrlUtil.getServerUrl() + String.format("/visitor/v2/%1$s/visitors/%2$s/actions", LiveChatUtil.getScreenName(), visitorId);
        try {
            HttpURLConnection con = LiveChatUtil.getCommonHeaders((HttpURLConnection) new URL(url).openConnection());
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(("{\"action\":" + action + "}").getBytes(StandardCharsets.UTF_8));
            }
            LiveChatUtil.log("Visitor action: resp code: " + con.getResponseCode());
            con.disconnect();
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }
}
