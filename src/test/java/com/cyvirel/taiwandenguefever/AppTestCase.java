/*
 * Base class for the app's Robolectric tests. Before each test it routes outside connections to a
 * loopback proxy that answers 502, makes AsyncTask work run inline on the caller, and resets the
 * static caches, map screen fields, location state, known places and the interstitial counter.
 * After each test it restores the proxy selector and clears the update flag. Subclasses drive a
 * task with execute() and then idle(), which runs the main-looper messages that Recorder collects.
 * It also supplies fixed case data, network switching, and helpers that read maps, markers and
 * on-screen text.
 */
package com.cyvirel.taiwandenguefever;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvirel.taiwandenguefever.map_list.MainActivity_Map_Dengue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared set-up: background tasks run at once on the calling thread, and the app's static state
 * starts empty for every test, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Robolectric's application for the current test, set in resetApp.
     */
    protected Application app;

    /**
     * Static so that one proxy thread and port serve every test in the JVM; it is created on first
     * use.
     */
    private static ServerSocket refusingProxy;
    /**
     * The selector that was in place before this test, put back in restore().
     */
    private ProxySelector defaultProxySelector;

    /**
     * Every address but this machine's goes to a proxy here that answers 502, so no test reaches
     * the case server, the news feed or anything else outside.
     */
    private void keepConnectionsOnThisMachine() throws IOException {
        if (refusingProxy == null) {
            // Port 0 picks a free port, binding to loopback keeps outside machines from
            // connecting, and 50 is the backlog.
            refusingProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(() -> {
                while (true) {
                    // Serves one client at a time, and try-with-resources closes each connection
                    // after the reply.
                    try (Socket client = refusingProxy.accept()) {
                        InputStream in = client.getInputStream();
                        // last packs the recently read bytes into an int with the newest in the
                        // low byte, and the shifts drop everything but the latest four.
                        for (int last = 0, c; (c = in.read()) >= 0; last = (last << 8) | c) {
                            // 0x0D0A0D0A is CR LF CR LF, the blank line that ends the HTTP request
                            // headers. Any request body is never read.
                            if (((last << 8) | c) == 0x0D0A0D0A) {
                                break;
                            }
                        }
                        // Content-Length 0 lets the client finish reading the response without
                        // waiting for the socket to close.
                        client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n"
                                .getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // Made a daemon so the endless accept loop does not keep the JVM alive after the
            // tests.
            thread.setDaemon(true);
            thread.start();
        }
        // Built again for every test from the shared socket's address.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, refusingProxy.getLocalSocketAddress());
        defaultProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only these two host spellings connect directly, which is why CaseDataTest
                // addresses its local server as 127.0.0.1.
                boolean local = "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost());
                return Collections.singletonList(local ? Proxy.NO_PROXY : proxy);
            }

            // There is nothing to record, because a failed proxy connection already reaches the
            // client as its own IOException.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Before
    public void resetApp() throws Exception {
        // Runs first so that nothing in the later steps or in the test can reach the outside.
        keepConnectionsOnThisMachine();
        app = RuntimeEnvironment.getApplication();
        // Background work runs on the calling thread, but results posted to the main looper still
        // wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Static fields keep their values between tests unless reset, so these lines clear what an
        // earlier test left behind.
        DataCache.clearCaches(-1);
        DataCache.setRecords(null);
        DataCache.updateDate = "";
        DataCache.dataCount = 0;
        MainActivity_Map_Dengue.viewMode = 1;
        MainActivity_Map_Dengue.dayFilter = 100;
        MainActivity_Map_Dengue.hm_map_markerid = null;
        App.lastLocation = null;
        App.locationCount = 0;
        KnownPlacesGeocoder.PLACES.clear();
        // interstitialCount is private, so reflection sets it to 0. The field is static, so null
        // serves as the target.
        Field interstitialCount = com.cyvirel.taiwandenguefever.util.AdManager.class.getDeclaredField("interstitialCount");
        interstitialCount.setAccessible(true);
        interstitialCount.setInt(null, 0);
    }

    @After
    public void restore() {
        // Clears any update flag a test set, so that no later test sees an available update.
        com.google.android.play.core.appupdate.AppUpdateManager.setUpdateAvailable(false);
        ProxySelector.setDefault(defaultProxySelector);
    }

    /** Records the messages a task sends. */
    protected static class Recorder extends Handler {
        final List<Integer> whats = new ArrayList<>();
        final List<Integer> arg1s = new ArrayList<>();
        final List<Object> objs = new ArrayList<>();

        Recorder() {
            // Bound to the main looper, so its messages are handled only when idle() runs the
            // looper.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The three lists run in parallel, one entry per message in arrival order, so index i
            // in each list belongs to the same message.
            whats.add(msg.what);
            arg1s.add(msg.arg1);
            objs.add(msg.obj);
        }
    }

    /** The colour of each marker a task sends, by its key. */
    protected static Map<String, String> colours(AsyncTask<Void, Void, Boolean> task, Recorder handler) {
        // The task runs at once on this thread because of the executor set in resetApp, and idle
        // then delivers its posted messages.
        task.execute();
        idle();
        Map<String, String> colours = new HashMap<>();
        for (Object marker : handler.objs) {
            // Messages whose object is not a Bundle are skipped, and when an hm_key repeats, the
            // last colour wins.
            if (marker instanceof Bundle) {
                colours.put(((Bundle) marker).getString("hm_key"), ((Bundle) marker).getString("color"));
            }
        }
        return colours;
    }

    protected static void idle() {
        // Runs every message queued on the main looper until the queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The active network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or null for none. */
    protected void setNetwork(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null clears the active network, which AppUtil.isNetworkAvailable reads as offline; any
        // other value installs a connected network of that type.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Counts back from the current clock, so every record keeps the same age whichever day the
     * tests run.
     */
    protected static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN).format(c.getTime());
    }

    private static String record(int daysAgo, String sex, String county, String town, String village,
                                 String x, String y) {
        // When village is null the key is left out entirely rather than sent empty, which is the
        // case the parser stores under 其他.
        return "{\"發病日\":\"" + daysAgo(daysAgo) + "\",\"性別\":\"" + sex + "\",\"居住縣市\":\"" + county
                + "\",\"居住鄉鎮\":\"" + town + "\"" + (village == null ? "" : ",\"居住村里\":\"" + village + "\"")
                + ",\"最小統計區中心點X\":\"" + x + "\",\"最小統計區中心點Y\":\"" + y + "\",\"確定病例數\":\"1\"}";
    }

    /**
     * Six cases, one a record: 大學里 twice (2 and 20 days ago), 草衙里 twice (2 and 300 days
     * ago), 中西區 without a village (60 days ago) and 鼎金里 with an unknown sex (150 days ago).
     * So 台南市 has 3 cases and 高雄市 3, and each recency bucket is hit.
     */
    protected static String caseJson() {
        return "[" + record(2, "男", "台南市", "東區", "大學里", "120.2186", "22.9968") + ","
                + record(2, "女", "高雄市", "前鎮區", "草衙里", "120.3280", "22.5820") + ","
                + record(20, "女", "台南市", "東區", "大學里", "120.2190", "22.9970") + ","
                + record(60, "男", "台南市", "中西區", null, "120.1970", "22.9920") + ","
                + record(150, "不詳", "高雄市", "三民區", "鼎金里", "120.3170", "22.6660") + ","
                + record(300, "女", "高雄市", "前鎮區", "草衙里", "120.3290", "22.5830") + "]";
    }

    /** A saved copy of the case data, downloaded just now. */
    protected void storeCases() {
        // Uses the same preference keys the app reads, and the fresh time keeps isExpired from
        // treating the copy as old.
        AppUtil.savePreference(app, "TaiwanDengueFever_save_json", caseJson());
        AppUtil.savePreference(app, "TaiwanDengueFever_pref_json_last_updatetime", AppUtil.getCurrentTimeString());
    }

    /** The map of the activity's map fragment, as the fragment hands it over. */
    protected static GoogleMap mapOf(androidx.fragment.app.FragmentActivity activity, int fragmentId) {
        // A one-element array, because a lambda can only assign through an effectively final
        // reference.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId))
                .getMapAsync(m -> map[0] = m);
        // The map arrives through the main looper, so idle has to run first; the result stays null
        // if the map never arrives.
        idle();
        return map[0];
    }

    protected static Map<String, Marker> markersByTitle(GoogleMap map) {
        Map<String, Marker> byTitle = new HashMap<>();
        for (Marker marker : map.getMarkers()) {
            // Markers that share a title overwrite one another, so the last one wins.
            byTitle.put(marker.getTitle(), marker);
        }
        return byTitle;
    }

    /** Every text shown on the activity's screen, snackbars included, in view order. */
    protected static List<String> textsOn(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with its whole subtree, so for example a GONE banner
        // contributes no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView, so their labels are collected too.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
