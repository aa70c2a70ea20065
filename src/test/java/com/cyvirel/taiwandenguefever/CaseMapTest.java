/*
 * Exercises the case map screen under Robolectric using the stored and saved case JSON. It covers
 * one marker per case, markers grouped by village for each period, the single-case filter, detail
 * dialogs with map and street-view intents, list mode and its order, location fixes, and back and
 * menu handling. Most tests start through openMap, which stores the cases, saves a copy as a
 * preference and answers the update prompt, so the screen settles on the saved data. The last
 * tests call the marker colour task, the recency buckets and the zip table directly.
 */
package com.cyvirel.taiwandenguefever;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvirel.taiwandenguefever.data.CaseCountTask;
import com.cyvirel.taiwandenguefever.data.DateUtils;
import com.cyvirel.taiwandenguefever.data.ZipCodeLocator;
import com.cyvirel.taiwandenguefever.map.MapMain_Hospital;
import com.cyvirel.taiwandenguefever.map.MapMain_Hospital_NS1;
import com.cyvirel.taiwandenguefever.map_list.MainActivity_Map_Dengue;
import com.cyvirel.taiwandenguefever.net.JsonDownloadTask;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The case map: raw and grouped markers, filters, detail dialog, list mode, location, menu. */
public class CaseMapTest extends AppTestCase {

    /** Opens the map as a user with a saved copy does: the update prompt, answered "No". */
    private MainActivity_Map_Dengue openMap() {
        return openMap(caseJson());
    }

    /**
     * Stores the cases, then saves the given JSON under the preference key the screen reads when
     * it starts. A test can pass altered JSON to change what is shown.
     */
    private MainActivity_Map_Dengue openMap(String savedCases) {
        storeCases();
        AppUtil.savePreference(app, "TaiwanDengueFever_save_json", savedCases);
        MainActivity_Map_Dengue activity = Robolectric.buildActivity(MainActivity_Map_Dengue.class).setup().get();
        idle();
        // The prompt exists only after the first idle. The second idle lets the work started by
        // the answer finish before the test looks at the map.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        return activity;
    }

    private static GoogleMap map(MainActivity_Map_Dengue activity) {
        return mapOf(activity, R.id.fragment_map);
    }

    private static String totalText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_total_count)).getText().toString();
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void rawCasesShowAsMarkersWithTheirCount() {
        MainActivity_Map_Dengue activity = openMap();
        GoogleMap map = map(activity);

        // One marker per stored case, six in all.
        assertEquals(6, map.getMarkers().size());
        Marker first = markersByTitle(map).get("台南市中西區");
        // The snippet joins sex and onset date with a dot.
        assertEquals("男." + daysAgo(60), first.getSnippet());
        assertEquals(22.9920, first.getPosition().latitude, 1e-9);
        // The start date in the total is two days ago, the newest onset among the cases.
        assertEquals("自 " + daysAgo(2) + "起確定病例 6 例", totalText(activity));
        // The action-bar title is prefixed with the case count in brackets.
        assertEquals("(6)" + app.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void periodButtonsGroupTheCasesByVillage() {
        MainActivity_Map_Dengue activity = openMap();
        GoogleMap map = map(activity);
        // a download under way stays known while the cases are counted, so no second one starts
        JsonDownloadTask download = new JsonDownloadTask(activity, null, "http://127.0.0.1:9/", false);
        DataCache.dataUpdateTask = download;

        activity.findViewById(R.id.btn_byall).performClick();
        idle();
        // assertSame shows that grouping neither replaced nor cleared the task held in the cache.
        assertSame(download, DataCache.dataUpdateTask);
        Map<String, Marker> all = markersByTitle(map);
        // Six cases fall into four places: two villages hold two cases each, and two places hold
        // one each.
        assertEquals(new HashSet<>(Arrays.asList("台南市東區大學里", "高雄市前鎮區草衙里", "台南市中西區", "高雄市三民區鼎金里")),
                all.keySet());
        assertEquals("確定病例數: 2", all.get("台南市東區大學里").getSnippet());
        // no village: placed at its town in zip_u
        assertEquals(120.1970, all.get("台南市中西區").getPosition().longitude, 1e-9);
        assertEquals("自 " + daysAgo(2) + "起確定病例 6 例", totalText(activity));

        activity.findViewById(R.id.btn_by7day).performClick();
        idle();
        // Only the two cases from two days ago fall within seven days, one in each of these
        // villages.
        assertEquals(new HashSet<>(Arrays.asList("台南市東區大學里", "高雄市前鎮區草衙里")), markersByTitle(map).keySet());
        assertEquals("近7天感染人數: 1", map.getMarkers().get(0).getSnippet());
        assertEquals("近7天確定病例 2 例", totalText(activity));

        activity.findViewById(R.id.btn_by6).performClick();
        idle();
        // Six months takes every case but the 300-day-old one. That leaves five cases, and their
        // places still give four markers, since 草衙里 keeps its other case.
        assertEquals(4, map.getMarkers().size());
        assertEquals("近6個月確定病例 5 例", totalText(activity));
    }

    @Test
    public void aPeriodChosenWhileTheDataIsReadAgainLeavesTheFiltersUsable() {
        MainActivity_Map_Dengue activity = openMap();
        DataCache.clearCaches(0);   // as a new parse of the data does at its start
        // The caches are empty when this click runs, so the period has nothing to group. The raw
        // button and the filter box must still come back enabled.
        activity.findViewById(R.id.btn_by7day).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.btn_raw).isEnabled());
        assertTrue(activity.findViewById(R.id.checkBox1).isEnabled());
    }

    @Test
    public void hidingSingleCasesIsAppliedAndRemembered() {
        MainActivity_Map_Dengue activity = openMap();
        activity.findViewById(R.id.btn_byall).performClick();
        idle();
        // Checking the box hides places with a single case, so of the four places only the two
        // with two cases remain.
        activity.findViewById(R.id.checkBox1).performClick();
        idle();

        assertEquals(new HashSet<>(Arrays.asList("台南市東區大學里", "高雄市前鎮區草衙里")), markersByTitle(map(activity)).keySet());
        // The title's count drops to 2 and the filter's label is added.
        assertEquals("(2)(" + app.getString(R.string.ignore_count_1) + ")" + app.getString(R.string.app_name),
                activity.getSupportActionBar().getTitle());
        // A second screen starts with the box already checked, so the choice outlasts the screen
        // that made it.
        MainActivity_Map_Dengue again = Robolectric.buildActivity(MainActivity_Map_Dengue.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void infoWindowOpensTheDetailWithMapAndStreetViewButtons() {
        MainActivity_Map_Dengue activity = openMap();
        GoogleMap map = map(activity);
        activity.findViewById(R.id.btn_by7day).performClick();
        idle();

        map.performInfoWindowClick(markersByTitle(map).get("台南市東區大學里"));
        // The grouped detail gives the total, the split by sex and the seven-day count, each line
        // ending with a newline.
        assertEquals("確定病例數: 2\n男: 1\n女: 1\n\n近7天感染人數: 1 例\n", dialogText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_goto_googlemap).performClick();
        // The map button starts an ACTION_VIEW intent whose geo URI holds the village's
        // coordinates and uses its name as the query.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("geo:22.9968,120.2186?q=台南市東區大學里", Uri.decode(search.getData().toString()));
        dialog.findViewById(R.id.btn_goto_streetview).performClick();
        assertEquals("google.streetview:cbll=22.9968,120.2186", shadowOf(activity).getNextStartedActivity().getData().toString());

        // a raw case: its onset date is the title, the whole record the text
        activity.findViewById(R.id.btn_raw).performClick();
        idle();
        map.performInfoWindowClick(markersByTitle(map).get("台南市中西區"));
        // The dialog title is read through the appcompat alertTitle view.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(daysAgo(60), title.getText().toString());
        assertTrue(dialogText().startsWith("發病日: " + daysAgo(60) + "\n"));
        // The street-view button stays visible for this raw case.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_goto_streetview).getVisibility());
    }

    @Test
    public void listModeListsTheCasesNewestFirstAndOpensTheirDetail() {
        MainActivity_Map_Dengue activity = openMap();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_list);
        // idle lets the list fragment build its rows.
        idle();

        ListView list = activity.findViewById(R.id.lv_frag1);
        // One row per case, newest first: row 0 ends with the date two days ago, and row 5 is the
        // 300-day-old case.
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(rowLine2(list, 0).endsWith(daysAgo(2)));
        assertEquals("女." + daysAgo(300), rowLine2(list, 5));
        assertEquals("6.高雄市前鎮區草衙里", rowLine1(list, 5));

        // Tapping the last row opens the same record detail as a raw marker does.
        list.performItemClick(null, 5, 5);
        assertTrue(dialogText().startsWith("發病日: " + daysAgo(300) + "\n"));

        // the list's view made again, as on a return to it, gets the same rows
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment listFragment = fragments.findFragmentById(R.id.flContent);
        // Detach and attach with commitNow rebuild the fragment's view at once, so the ListView
        // has to be looked up again.
        fragments.beginTransaction().detach(listFragment).commitNow();
        fragments.beginTransaction().attach(listFragment).commitNow();
        list = activity.findViewById(R.id.lv_frag1);
        assertEquals(6, list.getAdapter().getCount());

        // newer data with fewer records: a row whose record is gone says so
        DataCache.setRecords(new ArrayList<>(DataCache.getRecords().subList(0, 3)));
        // Row 5 now points past the end of the records, so its second line reads "error.".
        assertEquals("error.", rowLine2(list, 5));
    }

    @Test
    public void listModePutsACaseWithoutAnOnsetDateLast() {
        // Removing the field together with its trailing comma keeps the JSON valid. The case that
        // loses its onset date is the 150-day-old one.
        MainActivity_Map_Dengue activity = openMap(caseJson().replace("\"發病日\":\"" + daysAgo(150) + "\",", ""));
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_list);
        idle();

        ListView list = activity.findViewById(R.id.lv_frag1);
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            String line2 = rowLine2(list, i);
            dates.add(line2.substring(line2.indexOf('.') + 1));
        }
        // The dated cases run newest first, and the undated one comes after them all.
        assertEquals(Arrays.asList(daysAgo(2), daysAgo(2), daysAgo(20), daysAgo(60), daysAgo(300), ""), dates);
    }

    private static String rowLine1(ListView list, int position) {
        // getView with no convertView builds a fresh row on every call, so each read shows the
        // adapter's current data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_line1)).getText().toString();
    }

    private static String rowLine2(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_line2)).getText().toString();
    }

    @Test
    public void locationFixesMoveTheCameraAndTheMyLocationButtonZoomsIn() {
        MainActivity_Map_Dengue activity = openMap();
        GoogleMap map = map(activity);
        // The screen asked for fine location when it started; the request code and the permission
        // are both pinned.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2457, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow grants the permission first, then the result callback is called by hand as
        // the system would.
        activity.onRequestPermissionsResult(2457, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.99);
        fix.setLongitude(120.21);
        fix.setTime(System.currentTimeMillis());
        // The fix goes to every listener registered with the shadowed LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals(app.getString(R.string.onLocationChanged) + "(0)", ShadowToast.getTextOfLatestToast());
        // The fix moves the camera to its own position at App.zoomLevel.
        assertEquals(22.99, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(App.zoomLevel, map.getCameraPosition().zoom, 0);

        // The click is handled (it returns true) and zooms to 17 over the same fix.
        assertTrue(map.performMyLocationButtonClick());
        assertEquals(17, map.getCameraPosition().zoom, 0);
        assertEquals(120.21, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void closingAMapScreenBeforeAnyFixStopsItsLocationUpdates() {
        // The permission is granted before any screen is built, so each screen requests updates
        // during setup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Class<?>[] screens = {MainActivity_Map_Dengue.class, MapMain_Hospital.class, MapMain_Hospital_NS1.class};
        for (Class<?> screen : screens) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
            idle();
            // The assertion message names the screen that failed.
            assertFalse(screen.getSimpleName(), shadowOf(locations).getLocationUpdateListeners().isEmpty());
            // Destroying a screen before any fix must remove every listener, which also gives the
            // next screen an empty start.
            controller.pause().stop().destroy();
            assertTrue(screen.getSimpleName(), shadowOf(locations).getLocationUpdateListeners().isEmpty());
        }
    }

    @Test
    public void backOnceWarnsAndTwiceCloses() {
        MainActivity_Map_Dengue activity = openMap();
        activity.onBackPressed();
        // The first back only shows the warning text; idle lets it appear.
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(textsOn(activity).contains(app.getString(R.string.str_back_message)));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuUpdatesOpensSettingsAndGoesHome() {
        MainActivity_Map_Dengue activity = openMap();
        AlertDialog answered = ShadowAlertDialog.getLatestAlertDialog();

        shadowOf(activity).clickMenuItem(R.id.menu_update);
        // Compares references: the update item must open a new dialog, not leave the answered one
        // as the latest.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != answered);
        shadowOf(activity).clickMenuItem(R.id.action_setting);
        assertEquals(PreferencesFromXml.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void groupedMarkerColoursFollowTheCaseCount() {
        // A plain Activity is enough as the context for the task.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, Map<String, ?>> items = new HashMap<>();
        // The counts come in pairs on each side of a colour step: 5 gives GREEN, 6 and 25 YELLOW,
        // 26 and 50 ORANGE, 51 and 100 RED, and 101 VIOLET.
        int[] counts = {5, 6, 25, 26, 50, 51, 100, 101};
        for (int count : counts) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("居住縣市", "台南市");
            item.put("確定病例數", "" + count);
            // Every item gets coordinates, so each one can be placed and given a colour.
            item.put("lati_y", "23.0");
            item.put("longi_x", "120.2");
            items.put("k" + count, item);
        }
        Recorder handler = new Recorder();
        Map<String, String> colours = colours(new CaseCountTask(activity, handler, items, 0, false), handler);

        List<String> expected = Arrays.asList("GREEN", "YELLOW", "YELLOW", "ORANGE", "ORANGE", "RED", "RED", "VIOLET");
        List<String> actual = new ArrayList<>();
        for (int count : counts) {
            actual.add(colours.get("k" + count));
        }
        assertEquals(expected, actual);
    }

    @Test
    public void recencyBucketsCountBackFromToday() {
        // The buckets are pinned for onsets 7, 9, 60 and 150 days back. A case 300 days old and
        // the fixed date string both give -1.
        assertEquals(7, DateUtils.recencyBucket(daysAgo(7)));
        assertEquals(71, DateUtils.recencyBucket(daysAgo(9)));
        assertEquals(713, DateUtils.recencyBucket(daysAgo(60)));
        assertEquals(7136, DateUtils.recencyBucket(daysAgo(150)));
        assertEquals(-1, DateUtils.recencyBucket(daysAgo(300)));
        assertEquals(-1, DateUtils.recencyBucket("2026-01-01"));
    }

    @Test
    public void zipTableGivesLatitudeThenLongitude() {
        ZipCodeLocator zip = new ZipCodeLocator(Robolectric.buildActivity(Activity.class).get());
        // The result puts latitude first. An empty village returns the town's coordinates, but an
        // unknown village returns null rather than the town's.
        assertArrayEquals(new String[]{"22.9968", "120.2186"}, zip.findCoordinatesByParts("台南市", "東區", "大學里"));
        assertArrayEquals(new String[]{"22.9800", "120.2240"}, zip.findCoordinatesByParts("台南市", "東區", ""));
        assertNull(zip.findCoordinatesByParts("台南市", "東區", "勝利里"));
    }
}
