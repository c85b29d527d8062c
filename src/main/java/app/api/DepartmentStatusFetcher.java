/*
 * Runs as a background thread that fetches department presence for one app, merges each returned
 * department's status and queue sizes into the department list cached in shared preferences, and
 * records whether any department is available. After saving, it hands department details to an
 * optional listener, broadcasts an "appstatus" message locally and, unless disabled, posts an
 * operator online/offline update. On a non-200 response it skips the merge and broadcast but still
 * feeds the listener and stamps DEPARTMENT_API_TIME. Any exception is only logged.
 */
package app.api;

import android.content.Intent;
import android.content.SharedPreferences;

import broadcast.LocalBroadcaster;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.constants.UrlUtil;
import com.zoho.livechat.android.listeners.DepartmentListener;
import com.zoho.livechat.android.models.Department;
import com.zoho.livechat.android.modules.common.ui.LauncherUtil;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.q_2;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.h0_2;
import com.zoho.livechat.android.utils.l_2;

import json.ListJsonUtils;
import utils.ObjectUtil;
import util.TimeUtil;
import ui.UiUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

public class DepartmentStatusFetcher extends Thread
{
	/**
	 * Stays null with the one-argument constructor, in which case no department details are built
	 * or reported.
	 */
	private DepartmentListener listener = null;
	private String appId;
	/**
	 * Read inside run(), so setNotifyOperator must be called before start() to take effect.
	 */
	private boolean notifyOperator = true;

	public DepartmentStatusFetcher(String appId)
	{
		this.appId = appId;
	}

	public DepartmentStatusFetcher(String appId, DepartmentListener listener)
	{
		this.appId = appId;
		this.listener = listener;
	}
	
	/**
	 * Fires OPERATOR_ONLINE or OPERATOR_OFFLINE and passes the value to h0_2.K only when h0_2.z()
	 * is null or differs; for example, z() true and onlineStatus true triggers nothing, so
	 * repeated fetches with the same result do not re-fire the event.
	 */
	private static void updateOperatorStatus(boolean onlineStatus)
	{
		try{
			
			if(h0_2.z() == null || onlineStatus != h0_2.z())
			{
				LiveChatUtil.triggerSalesIQListener(onlineStatus ? "OPERATOR_ONLINE" : "OPERATOR_OFFLINE", null, null);
				h0_2.K(onlineStatus);
			}
		}
		catch (Exception e) {
			LiveChatUtil.log(e);
		}
	}

	@Override
	public void run()
	{
		try
		{
			// Becomes true if at least one returned department has status "available" in any
			// letter case, e.g. ["busy","Available"] gives true; stays false when the response has
			// no data or departments.
			boolean departmentAvailable = false;
			// Yields the base from UrlUtil.d() followed by "/visitor/v2/<screen
			// name>/apps/<appId>/presence".
			String url = UrlUtil.d()+String.format("/visitor/v2/%1$s/apps/%2$s/presence",LiveChatUtil.getScreenName(),appId);
			HttpURLConnection con = (HttpURLConnection) (new URL(url).openConnection());
			con = LiveChatUtil.getCommonHeaders(con);
			// A connect or read taking over 30 seconds throws and ends up in the outer catch, so
			// neither the listener nor the broadcast runs.
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setInstanceFollowRedirects(true);
			con.setRequestMethod("GET");
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				String jsonString = ObjectUtil.readString(con.getInputStream());
				Hashtable oldPrefValuesList = new Hashtable();
				SharedPreferences botPrefs = UiUtils.getPreferences();
				// Defaults to empty, so with no cached channel data the merge loop below changes
				// nothing; departments present only in the response are never added to the cache.
				ArrayList oldDeptList = new ArrayList();
				if(botPrefs != null)
				{
					String oldValues = botPrefs.getString("android_channel", null);
					if(oldValues != null)
					{
						oldPrefValuesList = (Hashtable) ListJsonUtils.parse(oldValues);
						if(oldPrefValuesList != null && oldPrefValuesList.containsKey("departments"))
							oldDeptList = (ArrayList) oldPrefValuesList.get("departments");
					}
				}
				Hashtable jsonObj = (Hashtable) ListJsonUtils.parse(jsonString);
				if(jsonObj != null && jsonObj.containsKey("data"))
				{
					jsonObj = (Hashtable) jsonObj.get("data");
					if(jsonObj.containsKey("departments"))
					{
						ArrayList deptList = (ArrayList) jsonObj.get("departments");
						if(deptList != null)
						{
							for(int i = 0;i < deptList.size(); i++)
							{
								Hashtable deptObj = (Hashtable) deptList.get(i);
								int currentQueueSize = LiveChatUtil.getInteger(deptObj.get("current_queue_size"));
								int queueSize = LiveChatUtil.getInteger(deptObj.get("queue_size"));
								// Departments without a "status" key are skipped entirely,
								// including their queue sizes.
								if(deptObj.containsKey("status"))
								{
									String status = LiveChatUtil.getString(deptObj.get("status"));
									if (status.equalsIgnoreCase("available")){
										departmentAvailable = true;
									}
									String deptId = LiveChatUtil.getString(deptObj.get("id"));
									// Copy the fresh status and queue sizes onto the cached department with the same id
									for(int j = 0;j < oldDeptList.size(); j++)
									{
										Hashtable oldDeptObj = (Hashtable) oldDeptList.get(j);
										String oldId = LiveChatUtil.getString(oldDeptObj.get("id"));
										if(deptId.equalsIgnoreCase(oldId))
										{
											oldDeptObj.put("status", status);
											oldDeptObj.put("current_queue_size", currentQueueSize);
											oldDeptObj.put("queue_size", queueSize);
											oldDeptList.set(j, oldDeptObj);
											break;
										}
									}
								}
							}
						}					
					}
				}
				// The merged list is written back even when nothing matched, replacing any
				// previous "departments" entry.
				oldPrefValuesList.put("departments", oldDeptList);
				if(botPrefs != null)
				{
					SharedPreferences.Editor editor = botPrefs.edit();
					// commit() writes synchronously, so embedstatus and the merged channel data
					// are stored before LauncherUtil.N() and the listener code run.
					editor.putBoolean("embedstatus", departmentAvailable);
					String toSavePrefValues = ListJsonUtils.serialize(oldPrefValuesList);
					editor.putString("android_channel", toSavePrefValues);
					editor.commit();
					LauncherUtil.N();
				}
				
				if(listener != null)
				{
					// One q_2 per Department from l_2.a(), built from its id, name and
					// isAvailable(); the list is empty when there are none.
					ArrayList<q_2> deptDetails = new ArrayList<>();
					ArrayList<Department> departments = l_2.a();
					if(departments.size() >0)
					{
						for(int k = 0;k < departments.size(); k++)
						{
							Department d = departments.get(k);
							deptDetails.add(new q_2(d.getId(),d.getName(),d.isAvailable()));
						}
					}							
					if(botPrefs != null)
					{
						SharedPreferences.Editor editor = botPrefs.edit();
						// The fetch time is stamped only when a listener is set, on both the
						// success and failure paths.
						editor.putLong("DEPARTMENT_API_TIME", TimeUtil.getCurrentTime());
						editor.apply();
					}
					listener.onSuccess(deptDetails);	
				}
				// Sent only after a 200 response, whether or not the parsed body held any
				// departments.
				Intent intent = new Intent("receivelivechat");
				intent.putExtra("message", "appstatus");
				LocalBroadcaster.getInstance(MobilistenInitProvider.f()).sendBroadcast(intent);
					 
				try
				{
					if (notifyOperator)
					{
						// Copied into a local so the posted lambda captures a fixed value.
						boolean status = departmentAvailable;
						// Operator status listeners are notified on the main thread
						ZohoLiveChat.getApplicationManager().m().post(() -> {
							updateOperatorStatus(status);
						});
					}
				}
				catch (Exception e)  {
					LiveChatUtil.log(e);
				}
			}
			else
			{
				// A non-200 response leaves the cache, embedstatus and operator status untouched
				// but still reports the current department details to the listener.
				if(listener != null)
				{
					ArrayList<q_2> deptDetails = new ArrayList<>();
					ArrayList<Department> departments = l_2.a();
					if(departments.size() >0)
					{
						for(int k = 0;k < departments.size(); k++)
						{
							Department d = departments.get(k);
							deptDetails.add(new q_2(d.getId(),d.getName(),d.isAvailable()));
						}
					}	
					SharedPreferences botPrefs = UiUtils.getPreferences();
					if(botPrefs != null)
					{
						SharedPreferences.Editor editor = botPrefs.edit();
						editor.putLong("DEPARTMENT_API_TIME", TimeUtil.getCurrentTime());
						editor.apply();
					}
					listener.onSuccess(deptDetails);	
				}
			}
			// Reached only when no exception was thrown above.
			con.disconnect();
		}
		catch (Exception ex)
		{
			LiveChatUtil.log(ex);
			
		}
	}

	/**
	 * Has no effect on a thread whose run() has already read the flag.
	 */
	public void setNotifyOperator(boolean notifyOperator) {
		this.notifyOperator = notifyOperator;
	}
}
