/*
 * Tests the case data from download to caches. A local HTTP server feeds JsonDownloadTask, a saved
 * copy is parsed when a list screen opens, and the counts land in DataCache's caches per village,
 * per date and per place. Further tests cover how records with missing fields are counted, the
 * twelve-hour expiry rule, and what DataCache.tryStartUpdate does when offline, busy or declined.
 * Message codes are compared as the exact numbers the tasks send, as collected by AppTestCase's
 * Recorder.
 */
package com.cyvirel.taiwandenguefever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.cyvirel.taiwandenguefever.data.IncidenceTask;
import com.cyvirel.taiwandenguefever.list.Main_List_byLocation;
import com.cyvirel.taiwandenguefever.map_list.MainActivity_Map_Dengue;
import com.cyvirel.taiwandenguefever.net.JsonDownloadTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Downloading, saving, parsing and aggregating the case data (DataCache, net, IncidenceTask). */
public class CaseDataTest extends AppTestCase {
    /**
     * These are the keys AppTestCase.storeCases writes, so the tests can read back what the tasks
     * saved.
     */
    private static final String SAVED_JSON = "TaiwanDengueFever_save_json";
    private static final String UPDATE_TIME = "TaiwanDengueFever_pref_json_last_updatetime";

    /**
     * At most one server per test, stopped after the test.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A server on this machine answering every path with the status and body. */
    private String serve(int status, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, which HttpServer takes to mean no body,
            // because 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The handler answers every path the same way, so the file name in the URL makes no
        // difference.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Dengue_Daily_last12m.json";
    }

    private Activity screen() {
        // A plain Activity is enough where only a context and dialogs are needed.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void downloadSavesTheDataWithItsTimeAndAsksForParsing() throws Exception {
        Activity activity = screen();
        Recorder handler = new Recorder();
        new JsonDownloadTask(activity, handler, serve(200, caseJson()), false).execute();
        idle();

        assertEquals(caseJson(), AppUtil.getPreference(activity, SAVED_JSON, ""));
        assertFalse(AppUtil.isExpired(AppUtil.getPreference(activity, UPDATE_TIME, ""), 1));
        // The middle code is the same one that declinedPromptParsesOnlyWhenACopyWasSaved expects
        // when a saved copy gets parsed.
        assertEquals(Arrays.asList(9437237, 7340049, 9437238), handler.whats);
    }

    @Test
    public void failedDownloadSaysSoAndKeepsTheEarlierCopy() throws Exception {
        Activity activity = screen();
        AppUtil.savePreference(activity, SAVED_JSON, "[earlier]");
        Recorder handler = new Recorder();
        new JsonDownloadTask(activity, handler, serve(404, ""), false).execute();
        idle();

        assertEquals(Arrays.asList(9437237, 152043537, 9437238), handler.whats);
        assertEquals("Can't get data, please try again.", handler.objs.get(1));
        // A failed download keeps the earlier copy and writes no update time, so the old data is
        // not marked as fresh.
        assertEquals("[earlier]", AppUtil.getPreference(activity, SAVED_JSON, ""));
        assertEquals("", AppUtil.getPreference(activity, UPDATE_TIME, ""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void savedCopyIsParsedIntoEveryCacheThroughTheScreensHandler() {
        storeCases();
        // Opening the screen finds the fresh saved copy and parses it, and the results reach
        // DataCache through the screen's handler.
        Robolectric.buildActivity(Main_List_byLocation.class).setup();
        idle();

        assertEquals(6, DataCache.getRecords().size());
        assertEquals(daysAgo(2), DataCache.updateDate);

        // per village: two records of 大學里, one record without a village
        Map<String, ?> village = DataCache.getTypeCache0().get("台南市東區大學里");
        // The count may be stored as text or as a number, so it is turned into text before
        // comparing.
        assertEquals("2", "" + village.get("確定病例數"));
        // The buckets do not overlap: the 2-day record counts only in 7d and the 20-day record
        // only in 1m.
        assertEquals(Arrays.asList(1, 1, 0, 0), Arrays.asList(village.get("7d"), village.get("1m"), village.get("3m"), village.get("6m")));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(village.get("男"), village.get("女")));
        // When the village is missing, the key is county, then town, then 其他.
        Map<String, ?> noVillage = DataCache.getTypeCache0().get("台南市中西區其他");
        assertEquals("其他", noVillage.get("居住村里"));
        assertEquals(1, noVillage.get("3m"));
        Map<String, ?> unknownSex = DataCache.getTypeCache0().get("高雄市三民區鼎金里");
        // 不詳 counts as neither sex, and 150 days old falls in 6m.
        assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(unknownSex.get("男"), unknownSex.get("女"), unknownSex.get("6m")));
        // an older record counts in the total but in no recency bucket
        Map<String, ?> older = DataCache.getTypeCache0().get("高雄市前鎮區草衙里");
        assertEquals("2", "" + older.get("確定病例數"));
        // The 300-day record adds to the total of 2 but to no bucket, while the 2-day record gives
        // the 7d count.
        assertEquals(Arrays.asList(1, 0, 0, 0), Arrays.asList(older.get("7d"), older.get("1m"), older.get("3m"), older.get("6m")));

        // per date, then per county, town and village of a date
        Map<String, ?> day = DataCache.getTypeCache1().get(daysAgo(2));
        assertEquals("2", "" + day.get("確定病例數"));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(day.get("男"), day.get("女")));
        // There are five distinct onset dates: 2 days ago, shared by two records, then 20, 60, 150
        // and 300 days ago.
        assertEquals(5, DataCache.getTypeCache1().size());
        Map<String, Integer> counties = new HashMap<>();
        counties.put("台南市", 1);
        counties.put("高雄市", 1);
        // Each county maps to its case count for that date, and each had one case 2 days ago.
        assertEquals(counties, DataCache.getTypeCache3().get(daysAgo(2)));
        assertEquals(1, DataCache.getTypeCache4().get(daysAgo(2)).get("高雄市-前鎮區"));
        // Place parts are joined with '-', with 其他 standing in for the missing village.
        assertEquals(1, DataCache.getTypeCache5().get(daysAgo(60)).get("台南市-中西區-其他"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recordsMissingAFieldAreCountedWithoutStoppingTheParse() {
        // 大學里: first a record without a date or a sex, then a dated one, then one with an empty
        // count; and a record without a county
        String place = "\"居住縣市\":\"台南市\",\"居住鄉鎮\":\"東區\",\"居住村里\":\"大學里\"";
        String dated = "\"發病日\":\"" + daysAgo(2) + "\"";
        // The first record has no date or sex, the third has an empty count, and the fourth has no
        // county or village.
        AppUtil.savePreference(app, SAVED_JSON, "[{" + place + ",\"確定病例數\":\"1\"},"
                + "{" + dated + ",\"性別\":\"男\"," + place + ",\"確定病例數\":\"1\"},"
                + "{" + dated + ",\"性別\":\"女\"," + place + ",\"確定病例數\":\"\"},"
                + "{" + dated + ",\"性別\":\"女\",\"居住鄉鎮\":\"前鎮區\",\"確定病例數\":\"1\"}]");
        AppUtil.savePreference(app, UPDATE_TIME, AppUtil.getCurrentTimeString());
        Robolectric.buildActivity(Main_List_byLocation.class).setup();
        idle();

        Map<String, ?> village = DataCache.getTypeCache0().get("台南市東區大學里");
        // The total of 2 comes from the undated record and the 男 record. The record with an empty
        // count adds nothing, not even to 女.
        assertEquals("2", "" + village.get("確定病例數"));
        // Only the dated 男 record lands in 7d, and the undated record counts in no bucket.
        assertEquals(Arrays.asList(1, 0, 0, 0), Arrays.asList(village.get("7d"), village.get("1m"), village.get("3m"), village.get("6m")));
        assertEquals(Arrays.asList(1, 0), Arrays.asList(village.get("男"), village.get("女")));
        // The date total of 2 is the 男 record plus the record without a county, which is still
        // counted by date.
        assertEquals("2", "" + DataCache.getTypeCache1().get(daysAgo(2)).get("確定病例數"));
    }

    @Test
    public void afterAFailedDownloadTheCaseMapCanUpdateAgain() {
        // no saved copy, so the map asks at once; OK downloads from the case server, out of reach here
        MainActivity_Map_Dengue map = Robolectric.buildActivity(MainActivity_Map_Dengue.class).setup().get();
        idle();
        // OK on the first-run prompt starts the download, which fails because the test proxy
        // answers 502.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Can't get data, please try again.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // Remembered so the next check can show that the menu opens a new prompt rather than
        // finding the old one.
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(map).clickMenuItem(R.id.menu_update);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt != failed);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The second attempt also reaches the download and fails the same way, so a failed first
        // download does not block later updates.
        assertEquals("Can't get data, please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataExpiresAtTwelveHours() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
        long now = System.currentTimeMillis();
        // 719 minutes old is not expired, while exactly 720 and 780 minutes are, which matches the
        // >= in isExpired.
        assertFalse(AppUtil.isExpired(f.format(new Date(now - (12 * 60 - 1) * 60000L)), 12 * 60));
        assertTrue(AppUtil.isExpired(f.format(new Date(now - 12 * 60 * 60000L)), 12 * 60));
        assertTrue(AppUtil.isExpired(f.format(new Date(now - 13 * 60 * 60000L)), 12 * 60));
        assertTrue(AppUtil.isExpired("not a time", 12 * 60));
    }

    @Test
    public void withoutNetworkNothingStartsAndTheUserIsTold() {
        setNetwork(null);
        Activity activity = screen();
        Recorder handler = new Recorder();

        // false tells the caller that nothing was started.
        assertFalse(DataCache.tryStartUpdate(activity, handler, true));
        idle();
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(DataCache.dataUpdateTask);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(handler.whats.isEmpty());
    }

    @Test
    public void aSecondStartWhileBusyOnlySaysSo() {
        Activity activity = screen();
        // Setting a parse task that is never run makes DataCache look busy.
        DataCache.jsonProcessTask = new IncidenceTask(activity, null);
        Recorder handler = new Recorder();

        assertFalse(DataCache.tryStartUpdate(activity, handler, true));
        DataCache.startUpdate(activity, handler, true);
        idle();
        // The busy text appears in the activity's view tree, where textsOn finds it.
        assertTrue(textsOn(activity).contains("busy! " + app.getString(R.string.please_wait)));
        assertNull(DataCache.dataUpdateTask);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(handler.whats.isEmpty());
    }

    @Test
    public void declinedPromptParsesOnlyWhenACopyWasSaved() {
        Activity activity = screen();
        Recorder handler = new Recorder();

        assertTrue(DataCache.tryStartUpdate(activity, handler, true));
        // Declining with no saved copy sends nothing, since there is nothing to parse.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(handler.whats.isEmpty());

        storeCases();
        DataCache.tryStartUpdate(activity, handler, true);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt shows the saved copy's update time.
        assertTrue(org.robolectric.Shadows.shadowOf(prompt).getMessage().toString()
                .contains(AppUtil.getPreference(activity, UPDATE_TIME, "")));
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // With a saved copy, declining still parses it, giving the same code the download test
        // expects as its middle message.
        assertEquals(Arrays.asList(7340049), handler.whats);
    }
}
