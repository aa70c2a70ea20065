/*
 * Checks the hospital map and the NS1 clinic map built from their asset files, the loaders that
 * parse those files, and the tasks that turn rows into coloured markers. Screen tests open a map,
 * then read the markers, the info-window dialogs and the intents their buttons start. Loader tests
 * use a screen whose assets hold only one written file, and read the single message the loader
 * sends to a Recorder. Marker-task tests feed rows straight in and read the colours through
 * colours().
 */
package com.cyvirel.taiwandenguefever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvirel.taiwandenguefever.data.FacilityMarkerTask;
import com.cyvirel.taiwandenguefever.data.GeocodedMarkerTask;
import com.cyvirel.taiwandenguefever.data.HospitalDataLoader;
import com.cyvirel.taiwandenguefever.data.HospitalNameLoader;
import com.cyvirel.taiwandenguefever.map.MapMain_Hospital;
import com.cyvirel.taiwandenguefever.map.MapMain_Hospital_NS1;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The hospital map and the NS1 clinic map, from the data files in assets. */
public class HospitalMapsTest extends AppTestCase {

    /**
     * Unlike the case screens, nothing is stored first, because the data comes from assets. idle
     * lets the loading finish.
     */
    private <T extends AppCompatActivity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    private static String detailText(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void hospitalMapShowsTheHospitalsAndTheirDetail() {
        // The one hospital without coordinates can be placed only through this address entry.
        // Without it the marker is left out, as a later test shows.
        KnownPlacesGeocoder.PLACES.put("台南市中西區中山路125號", new double[]{22.996, 120.208});
        MapMain_Hospital activity = open(MapMain_Hospital.class);
        GoogleMap map = mapOf(activity, R.id.fragment_map);

        // The title counts the five hospitals.
        assertEquals("(5)" + app.getString(R.string.item_hospital), activity.getSupportActionBar().getTitle());
        Map<String, Marker> markers = markersByTitle(map);
        assertEquals(new HashSet<>(Arrays.asList("國立成功大學醫學院附設醫院", "奇美醫療財團法人奇美醫院",
                "高雄醫學大學附設中和紀念醫院", "高雄榮民總醫院", "衛生福利部臺南醫院")), markers.keySet());
        // the one row without coordinates is placed where its address is found
        assertEquals(120.208, markers.get("衛生福利部臺南醫院").getPosition().longitude, 1e-9);
        Marker hospital = markers.get("國立成功大學醫學院附設醫院");
        assertEquals("台南市北區勝利路138號", hospital.getSnippet());
        // The position comes from the row's own coordinates.
        assertEquals(22.9997, hospital.getPosition().latitude, 1e-9);

        map.performInfoWindowClick(hospital);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("國立成功大學醫學院附設醫院", shadowOf(dialog).getTitle());
        // The detail joins the row's fields with newlines. The expiry field is empty here, so its
        // label stands alone.
        assertEquals("\n醫學中心\n06-2353535\n有效期限: \n\n北區\n台南市北區勝利路138號\n", detailText(dialog));
        dialog.findViewById(R.id.btn_goto_streetview).performClick();
        assertEquals("google.streetview:cbll=22.9997,120.2191", shadowOf(activity).getNextStartedActivity().getData().toString());
        dialog.findViewById(R.id.btn_goto_googlemap).performClick();
        // Unlike the case map, the geo query is the coordinates themselves with the comma
        // percent-encoded, and the URI is compared without decoding.
        assertEquals("geo:22.9997,120.2191?q=22.9997%2C120.2191", shadowOf(activity).getNextStartedActivity().getData().toString());

        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clinicMapShowsTheClinicsAndTheirDetail() {
        MapMain_Hospital_NS1 activity = open(MapMain_Hospital_NS1.class);
        GoogleMap map = mapOf(activity, R.id.fragment_map);

        // Three clinics, each titled by its name and phone number.
        assertEquals("(3)" + app.getString(R.string.item_hospital_ns1), activity.getSupportActionBar().getTitle());
        Map<String, Marker> markers = markersByTitle(map);
        assertEquals(3, markers.size());
        Marker clinic = markers.get("衛生福利部臺南醫院(06-2200055)");
        assertEquals("台南市中西區中山路125號", clinic.getSnippet());
        assertEquals(120.2080, clinic.getPosition().longitude, 1e-9);

        map.performInfoWindowClick(clinic);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_ns1_description), shadowOf(dialog).getTitle());
        // The text keeps four decimals, while the street-view URI below shows 22.996,120.208.
        assertEquals("台南市\n衛生福利部臺南醫院\nID:0121050017\n地址:台南市中西區中山路125號\n緯度:22.9960\n經度:120.2080\nTel: 06-2200055\n",
                detailText(dialog));
        dialog.findViewById(R.id.btn_goto_streetview).performClick();
        assertEquals("google.streetview:cbll=22.996,120.208", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void aHospitalWhoseAddressIsNotFoundIsLeftOut() {
        // This test adds no address to KnownPlacesGeocoder.PLACES, so only four markers are
        // expected.
        GoogleMap map = mapOf(open(MapMain_Hospital.class), R.id.fragment_map);
        assertEquals(4, map.getMarkers().size());
        assertTrue(!markersByTitle(map).containsKey("衛生福利部臺南醫院"));
    }

    /** A screen whose assets hold only the files a test writes. */
    public static class OwnAssets extends Activity {
        /**
         * Static so the activity Robolectric builds can read it. Each withAsset call replaces it,
         * so only the file written last is visible.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    private OwnAssets withAsset(String name, String text) throws Exception {
        // A temporary zip with one entry under assets/ is added as an asset path, so the new
        // AssetManager finds the file by its name.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        // try-with-resources closes the zip so the entry is complete before the file is read as
        // assets.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        OwnAssets.assets = new AssetManager();
        OwnAssets.assets.addAssetPath(apk.getPath());
        // Built after assets is set, so getAssets returns the new manager.
        return Robolectric.buildActivity(OwnAssets.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, ArrayList<String>> loaded(Recorder handler) {
        // Exactly one message was sent, with this what code, and its obj holds the parsed rows in
        // a map keyed as each loader chooses.
        assertEquals(Arrays.asList(7340086), handler.whats);
        return (HashMap<String, ArrayList<String>>) handler.objs.get(0);
    }

    @Test
    public void loadersDropTheHeaderShortRowsAndRepeatedKeys() throws Exception {
        Recorder handler = new Recorder();
        // Hospitals are keyed by name. The header is skipped, the second 甲醫院 row is dropped so the
        // first row's grade stays, and 乙醫院's five-field row is too short to keep.
        new HospitalDataLoader(withAsset("hospital_u", "序號,醫院名稱,縣市,評鑑等級,電話,有效期限,郵遞區號,鄉鎮市區,地址\n"
                + "1,甲醫院,台南市,醫學中心,06-1,,700,中西區,地址一\n"
                + "2,甲醫院,台南市,區域醫院,06-2,,700,中西區,地址二\n"
                + "3,乙醫院,台南市,地區醫院,06-3\n"
                + "4,丙醫院,台南市,地區醫院,06-4,,700,中西區,地址四\n"), handler).execute();
        idle();
        HashMap<String, ArrayList<String>> hospitals = loaded(handler);
        assertEquals(new HashSet<>(Arrays.asList("甲醫院", "丙醫院")), hospitals.keySet());
        assertEquals("醫學中心", hospitals.get("甲醫院").get(3));

        handler = new Recorder();
        // Clinics are keyed by the code in the fourth column. The second A1 row is dropped even
        // though its name differs, and B2's row ends after the latitude.
        new HospitalNameLoader(withAsset("ns1hosp_20160603", "序號,縣市,院所名稱,醫事機構代碼,地址,緯度,經度,電話\n"
                + "1,台南市,甲診所,A1,地址一,23.0,120.2,06-1\n"
                + "2,台南市,甲診所分院,A1,地址二,23.1,120.3,06-2\n"
                + "3,台南市,乙診所,B2,地址三,23.2\n"), handler).execute();
        idle();
        HashMap<String, ArrayList<String>> clinics = loaded(handler);
        assertEquals(new HashSet<>(Arrays.asList("A1")), clinics.keySet());
        // Index 2 of a clinic row is its name, following the file's columns.
        assertEquals("甲診所", clinics.get("A1").get(2));
    }

    @Test
    public void markerColoursTellMedicalCentresHospitalsAndOthersApart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, ArrayList<String>> clinics = new HashMap<>();
        // The clinic name decides the colour: a medical-centre name gives CYAN, a hospital name
        // RED, and anything else GREEN.
        String[] names = {"某某醫學中心", "某某醫院", "某某診所"};
        for (int i = 0; i < names.length; i++) {
            // Clinic rows hold latitude at index 5 and longitude at index 6.
            clinics.put("id" + i, new ArrayList<>(Arrays.asList("" + i, "台南市", names[i], "id" + i, "地址", "23.0", "120.2", "06-0000000")));
        }
        Recorder handler = new Recorder();
        Map<String, String> clinicColours = colours(new FacilityMarkerTask(activity, handler, clinics), handler);
        assertEquals(Arrays.asList("CYAN", "RED", "GREEN"),
                Arrays.asList(clinicColours.get("id0"), clinicColours.get("id1"), clinicColours.get("id2")));

        HashMap<String, ArrayList<String>> hospitals = new HashMap<>();
        String[] types = {"醫學中心", "區域醫院"};
        for (String type : types) {
            // Hospital rows have eleven fields, with longitude at index 9 and latitude at index
            // 10. The grade at index 3 sets the colour.
            hospitals.put(type, new ArrayList<>(Arrays.asList("1", type + "醫院", "台南市", type, "06-1", "", "700", "中西區", "地址", "120.2", "23.0")));
        }
        handler = new Recorder();
        Map<String, String> hospitalColours = colours(new GeocodedMarkerTask(activity, handler, hospitals), handler);
        assertEquals(Arrays.asList("CYAN", "GREEN"), Arrays.asList(hospitalColours.get("醫學中心"), hospitalColours.get("區域醫院")));
    }

    @Test
    public void markerTasksLeaveOutRowsTheyCannotPlaceAndGoOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, ArrayList<String>> clinics = new HashMap<>();
        clinics.put("A1", new ArrayList<>(Arrays.asList("1", "台南市", "甲診所", "A1", "地址", "23.0", "120.2", "06-1")));
        // A latitude that is not a number leaves this row with no place.
        clinics.put("B2", new ArrayList<>(Arrays.asList("2", "台南市", "乙診所", "B2", "地址", "北緯23度", "120.2", "06-2")));
        Recorder handler = new Recorder();
        // Only A1 gets a marker, so the bad row is skipped and the task still finishes and
        // reports.
        assertEquals(Collections.singleton("A1"), colours(new FacilityMarkerTask(activity, handler, clinics), handler).keySet());

        HashMap<String, ArrayList<String>> hospitals = new HashMap<>();
        hospitals.put("甲醫院", new ArrayList<>(Arrays.asList("1", "甲醫院", "台南市", "地區醫院", "06-1", "", "700", "中西區", "地址", "120.2", "23.0")));
        hospitals.put("乙醫院", new ArrayList<>(Arrays.asList("2", "乙醫院", "台南市", "地區醫院", "06-2", "", "700", "中西區", "地址", "120.2", "北緯23度")));
        // a row whose empty address and coordinates were dropped by the split
        hospitals.put("丙醫院", new ArrayList<>(Arrays.asList("3", "丙醫院", "台南市", "地區醫院", "06-3", "", "700", "中西區")));
        handler = new Recorder();
        // Of the three hospitals, only the row that is complete and has a numeric latitude is
        // placed.
        assertEquals(Collections.singleton("甲醫院"), colours(new GeocodedMarkerTask(activity, handler, hospitals), handler).keySet());
    }
}
