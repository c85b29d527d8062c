/*
 * Robolectric tests for the form fetcher and the department-status fetcher, each run against a
 * local HTTP server that serves one JSON file. Each test seeds the library's preferences, starts a
 * fetcher thread, waits for it and drains the main looper. It then checks the saved preferences,
 * the listener results, the local broadcasts and the SalesIQ events it recorded. The recording
 * lists are CopyOnWriteArrayList, so callbacks on other threads can append while the test reads
 * them.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.q_2;
import com.zoho.livechat.android.utils.LiveChatUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StandInServer;
import ui.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class FetchersTest {

    /**
     * Saved channel with Sales busy and Support available. Single quotes are swapped for double
     * quotes before use, which keeps the literals readable.
     */
    private static final String SAVED = "{'departments':[{'id':'1','name':'Sales','status':'busy','queue_size':0},"
            + "{'id':'2','name':'Support','status':'available'}]}";
    /**
     * Presence reply that marks Sales available with new queue sizes, and names id 9, which is not
     * among the saved departments.
     */
    private static final String ONLINE = "{'data':{'departments':[{'id':'1','status':'Available','current_queue_size':3,'queue_size':10},"
            + "{'id':'9','status':'busy'}]}}";
    /**
     * Presence reply with Sales busy, used to move the status from online to offline.
     */
    private static final String OFFLINE = "{'data':{'departments':[{'id':'1','status':'busy'}]}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<StandInServer> servers = new ArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private final List<ArrayList<q_2>> departments = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Sets up MobilistenInitProvider, whose application UiUtils.getPreferences reads to return
        // the preferences.
        Robolectric.setupContentProvider(MobilistenInitProvider.class);
        // Records only each event's name, in arrival order.
        LiveChatUtil.setSalesIQListener((event, data, extra) -> events.add(event));
        // Captures the "message" extra of every local broadcast with the receivelivechat action.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("receivelivechat"));
        // commit writes synchronously, so the seeded values are in place before any fetcher
        // starts.
        prefs().edit().putString("app_id", "app1").putString("android_channel", SAVED.replace('\'', '"')).commit();
    }

    @After
    public void tearDown() {
        // Stops every server that serve started and clears the listener, so later tests do not
        // append to this instance's list.
        servers.forEach(StandInServer::stop);
        LiveChatUtil.setSalesIQListener(null);
    }

    private static SharedPreferences prefs() {
        return UiUtils.getPreferences();
    }

    /**
     * Each call starts a new server and repoints "server_url" at it, so fetches after a later call
     * get the new reply.
     */
    private void serve(String data) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), data.replace('\'', '"'));
        StandInServer server = StandInServer.start(0, file);
        servers.add(server);
        prefs().edit().putString("server_url", server.url()).commit();
    }

    /**
     * Waits up to ten seconds for the fetcher thread, then runs whatever it posted to the main
     * looper, so main-thread callbacks have run before the asserts.
     */
    private static void finish(Thread fetcher) throws InterruptedException {
        fetcher.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean[] fetchForm(String form) throws Exception {
        serve("{'forms':[{'objString':{'form':" + form + "}}]}");
        // A one-element array lets the lambda store its result.
        boolean[] calledOnMain = new boolean[1];
        FormConfigFetcher fetcher = new FormConfigFetcher("visitor1", "session1");
        fetcher.setListener(() -> calledOnMain[0] = Looper.myLooper() == Looper.getMainLooper());
        fetcher.startFetch();
        finish(fetcher);
        return calledOnMain;
    }

    private void fetchDepartments() throws InterruptedException {
        // departments::add keeps every list the listener receives, so the list's size counts the
        // calls.
        DepartmentStatusFetcher fetcher = new DepartmentStatusFetcher("app1", departments::add);
        fetcher.start();
        finish(fetcher);
    }

    private static JsonObject saved(String key) {
        return JsonParser.parseString(prefs().getString(key, null)).getAsJsonObject();
    }

    @Test
    public void formIsStoredWithDefaultLabelsAndListenerRunsOnMainThread() throws Exception {
        // The blank name text (" ") is expected to become the default label "Name" and the extra
        // "hint" to be dropped, while email keeps its own text.
        boolean[] calledOnMain = fetchForm("{'type':'general','fields':[{'key':'name','text':' ','hint':'x'},{'key':'email','text':'Mail'}]}");

        assertTrue(calledOnMain[0]);
        assertFalse(prefs().getBoolean("form_empty", true));
        JsonArray fields = saved("form").getAsJsonArray("fields");
        // Gson writes each ChatDetails through its private Hashtable named field, which gives the
        // {"field":{...}} shape.
        assertEquals(JsonParser.parseString("{'field':{'key':'name','text':'Name'}}"), fields.get(0));
        assertEquals(JsonParser.parseString("{'field':{'key':'email','text':'Mail'}}"), fields.get(1));
    }

    @Test
    public void conversationFormKeepsOnlyItsLastField() throws Exception {
        // For a "conversation" form, only its last field, question, is expected under
        // form_conversation_field, and no "form" key is expected.
        boolean[] calledOnMain = fetchForm("{'type':'conversation','fields':[{'key':'name','text':'Who?'},{'key':'question','text':'Ask'}]}");

        assertTrue(calledOnMain[0]);
        assertEquals("question", saved("form_conversation_field").getAsJsonObject("field").get("key").getAsString());
        assertFalse(prefs().contains("form"));
    }

    @Test
    public void emptyOrMissingFormSetsTheFlag() throws Exception {
        // Both an empty object and a JSON null form must set form_empty and save no form. The flag
        // is removed first, so each pass proves its own write.
        for (String form : new String[] {"{}", "null"}) {
            prefs().edit().remove("form_empty").commit();
            boolean[] calledOnMain = fetchForm(form);

            assertTrue(calledOnMain[0]);
            assertTrue(prefs().getBoolean("form_empty", false));
            assertFalse(prefs().contains("form"));
        }
    }

    @Test
    public void presenceIsMergedIntoSavedDepartmentsAndAnnounced() throws Exception {
        serve("{'presence':" + ONLINE + "}");
        fetchDepartments();

        JsonArray saved = saved("android_channel").getAsJsonArray("departments");
        // The two saved departments stay in order, and id 9 from the reply is not added.
        assertEquals(2, saved.size());
        JsonObject sales = saved.get(0).getAsJsonObject();
        // Sales takes the reply's status text and both of its queue sizes.
        assertEquals("Available", sales.get("status").getAsString());
        assertEquals(3, sales.get("current_queue_size").getAsInt());
        assertEquals(10, sales.get("queue_size").getAsInt());
        // Support is absent from the reply and must stay exactly as saved.
        assertEquals(JsonParser.parseString("{'id':'2','name':'Support','status':'available'}"), saved.get(1));
        assertTrue(prefs().getBoolean("embedstatus", false));
        assertEquals(1, departments.size());
        List<String> names = new ArrayList<>();
        for (q_2 department : departments.get(0)) {
            names.add(department.getName() + ":" + department.isAvailable());
        }
        // Both "Available" and "available" are expected to count as available.
        assertEquals(Arrays.asList("Sales:true", "Support:true"), names);
        assertTrue(broadcasts.contains("appstatus"));
        // A single OPERATOR_ONLINE event is expected, since no status was stored before.
        assertEquals(Arrays.asList("OPERATOR_ONLINE"), events);
    }

    @Test
    public void presenceIsSavedAndAnnouncedWhenTheSavedChannelHasNoDepartments() throws Exception {
        // A channel without a departments list; the fetch is still expected to save an empty list,
        // set embedstatus and notify.
        prefs().edit().putString("android_channel", "{}").commit();
        serve("{'presence':" + ONLINE + "}");
        fetchDepartments();

        assertEquals(0, saved("android_channel").getAsJsonArray("departments").size());
        assertTrue(prefs().getBoolean("embedstatus", false));
        assertEquals(1, departments.size());
        assertTrue(broadcasts.contains("appstatus"));
    }

    @Test
    public void operatorEventFiresOnlyWhenStatusChanges() throws Exception {
        serve("{'presence':" + ONLINE + "}");
        fetchDepartments();
        // A second fetch with the same reply must not repeat the event.
        fetchDepartments();
        serve("{'presence':" + OFFLINE + "}");
        fetchDepartments();
        fetchDepartments();

        // Four fetches give two events, one for each change of status.
        assertEquals(Arrays.asList("OPERATOR_ONLINE", "OPERATOR_OFFLINE"), events);
        assertFalse(prefs().getBoolean("embedstatus", true));
    }

    @Test
    public void failedPresenceStillGivesListenerTheSavedDepartments() throws Exception {
        // A reply without "presence" is treated as a failed fetch.
        serve("{}");
        fetchDepartments();

        assertEquals(1, departments.size());
        // The listener still receives the saved departments, with busy Sales unavailable.
        assertEquals("1", departments.get(0).get(0).getId());
        assertFalse(departments.get(0).get(0).isAvailable());
        // DEPARTMENT_API_TIME is expected to be written even when the fetch fails.
        assertTrue(prefs().contains("DEPARTMENT_API_TIME"));
        // A failed fetch sends no appstatus broadcast and fires no event.
        assertFalse(broadcasts.contains("appstatus"));
        assertTrue(events.isEmpty());
    }
}
