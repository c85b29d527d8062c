/*
 * Runs as a background thread that requests the visitor form configuration for one visitor uid and
 * session id, records through h0_2 whether a form exists, and stores either the form or, for the
 * "conversation" type, its last field. Text-less fields are refilled from their string resources
 * first. Only after a 200 response that parses in the expected shape is the listener's
 * onFormLoaded posted; every failure is only logged.
 */
package app.api;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.constants.UrlUtil;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.h0_2;

import json.ListJsonUtils;
import utils.ObjectUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import form.SalesIQForm;
import form.ChatDetails;

public class FormConfigFetcher extends Thread{
	
	private String visitorUid;
	private String sessionId;
	private FormListener listener;
	
	/**
	 * Callback invoked with no data once the configuration has been processed.
	 */
	public static interface FormListener{
		void onFormLoaded();
	}

	public FormConfigFetcher(String visitorUid, String sessionId) {
		this.visitorUid = visitorUid;
		this.sessionId = sessionId;
	}
	
	/**
	 * Starts the thread only when both ids are non-null; otherwise nothing runs and the listener
	 * is never called.
	 */
	public void startFetch() {
		if(visitorUid != null && sessionId != null) {
			start();
		}
	}

	/**
	 * The listener is read when the posted runnable executes, so it can be set after startFetch
	 * but before processing finishes.
	 */
	public void setListener(FormListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		String baseUrl = UrlUtil.d() + "/" + LiveChatUtil.getScreenName() + "/fetchvisitorconfigurations.ls";
		// For example, uid "v1" and session "s1" give
		// "...fetchvisitorconfigurations.ls?avuid=v1&lsid=s1".
		String url = baseUrl + "?avuid="+visitorUid+"&lsid="+sessionId;
		// Appends clear_context=true whenever LiveChatUtil reports that the form context has not
		// started.
		if(!LiveChatUtil.isFormContextStarted()){
			url = url+"&clear_context=true";
		}
		LiveChatUtil.log("Form: API url: " + url);
		try {
			HttpURLConnection con = (HttpURLConnection) (new URL(url).openConnection());
			con = LiveChatUtil.getCommonHeaders(con);
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setInstanceFollowRedirects(true);
			int respCode = con.getResponseCode();
			LiveChatUtil.log("Form: API resp code: " + respCode);
			if(respCode == HttpURLConnection.HTTP_OK){

				String jsonString = ObjectUtil.readString(con.getInputStream());
				LiveChatUtil.log("Form: API resp: " + jsonString);
				ArrayList arrList = (ArrayList) ListJsonUtils.parse(jsonString);
				// Expects a JSON array whose first element holds "objString"; a missing or empty "form"
				// sets the empty flag. Any other shape throws, is only logged, and the listener is not called.
				Hashtable objString = (Hashtable) arrList.get(0); 
				Hashtable visitorPlatform = (Hashtable) objString.get("objString");
				Hashtable intentform = (Hashtable) visitorPlatform.get("form");

				// Q receives true for a missing or empty form and false when a form is parsed
				// below.
				if (intentform == null || intentform.isEmpty()) {
					h0_2.Q(true);
				}else {
					h0_2.Q(false);
					SalesIQForm intentFormObj = new SalesIQForm(intentform);
					ArrayList<ChatDetails> fields = intentFormObj.getFields();
					// Fields without text fall back to their string resource, if any
					for(ChatDetails chatfield : fields) {
						if (chatfield.getKey() != null && chatfield.getText().trim().length() == 0) {
							chatfield.reset();
							chatfield.setText(chatfield.getTextResId() != null ? MobilistenInitProvider.f().getString(chatfield.getTextResId()) : "");
						}
					}

					// A "conversation" form passes its last field to h0_2.J; any other type passes
					// the whole form to h0_2.M.
					if(intentFormObj.getType().equalsIgnoreCase("conversation")){
						ChatDetails field = fields.get(fields.size() - 1);
						h0_2.J(field);
					}
					else {
						h0_2.M(intentFormObj);
					}
				}

				// Posted even when the form was empty, so the listener fires on every successful
				// parse.
				ZohoLiveChat.getApplicationManager().m().post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onFormLoaded();
						}
					}
				});
			}
			// A non-200 response just disconnects without calling the listener.
			con.disconnect();
		} catch (Exception e) {
			LiveChatUtil.log(e);
		}
	}
}
