/*
 * Shows hospital locations on a Google map screen, with a detail dialog for each marker. onCreate
 * shows the map fragment, asks for the map asynchronously, starts location updates and starts a
 * HospitalNameLoader. The loader and a FacilityMarkerTask report back through MessageHandler: one
 * message per marker, then a completion message. Loading data and getting the map can finish in
 * either order. Whichever finishes last triggers drawing: onMapReady via setupMyLocation, or the
 * data-complete message via addMarkers. The shared state is the hospitals table, the marker-id
 * lookup, the marker list and the two task fields, which block duplicate runs while non-null.
 */
package com.cyvirel.taiwandenguefever.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvirel.taiwandenguefever.PreferencesFromXml;
import com.cyvirel.taiwandenguefever.R;
import com.cyvirel.taiwandenguefever.App;
import com.cyvirel.taiwandenguefever.AppUtil;
import com.cyvirel.taiwandenguefever.DataCache;
import com.cyvirel.taiwandenguefever.MapHelper;
import com.cyvirel.taiwandenguefever.util.AdManager;
import com.cyvirel.taiwandenguefever.data.FacilityMarkerTask;
import com.cyvirel.taiwandenguefever.data.HospitalNameLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gets fixes by acting as the LocationListener passed to App.startLocationUpdates, and gets the
 * map from onMapReady.
 */
public class MapMain_Hospital_NS1 extends AppCompatActivity implements OnMapReadyCallback, LocationListener {

    /**
     * Loaded entries keyed by the string that markers map back to; each value is a detail list
     * read by fixed index in showDetailDialog.
     */
    private HashMap<String, ArrayList<String>> hospitals;
    /**
     * Created with the activity, so background tasks post their results to the thread that created
     * it.
     */
    private MessageHandler msgHandler = new MessageHandler();
    private ProgressDialog progress_dialog;
    /**
     * Non-null while a load is running; loadData refuses to start a second one.
     */
    private HospitalNameLoader readTask;
    /**
     * Non-null from addMarkers until the completion message, which blocks a second marker run and
     * early camera moves.
     */
    private FacilityMarkerTask markerTask;
    private AlertDialog detail_dialog;
    private GoogleMap map = null;
    /**
     * Maps a Marker id to its key in hospitals; created together with list_markers, and both are
     * nulled together by clearMarkers.
     */
    private HashMap<String, String> hm_map_markerid = null;
    private ArrayList<Marker> list_markers = null;
    private boolean is_allow_add_map_marker = true;

    /**
     * Puts the entry count in front of the title once data exists, e.g. 120 entries gives "(120)"
     * followed by the title string.
     */
    private void updateActionBar() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar == null) { return; }

        String title = getString(R.string.item_hospital_ns1);
        if (hospitals != null) {
            title = ("(" + hospitals.size() + ")" + title);
        }
        actionbar.setTitle(title);

        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        // Rebuilds the menu so it stays in step with the title.
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_map_hospital);

        initMap();

        // At creation hospitals is still null, so this starts the data load before the map is
        // ready.
        showMapAndMarkers();

        AdManager.setupBannerAd(this, false, true);
        AdManager.setupBannerAd(this, true, true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the title so a count loaded while the screen was hidden shows on return.
        updateActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mapmenu_hospital, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // These three cases have no break: they stop location updates and then fall into the
            // finish call below. action_back only finishes and leaves updates running.
            case android.R.id.home:
            case R.id.action_exit:
            case R.id.menu_home:
                App.stopLocationUpdates(this, true);
            case R.id.action_back: {
                finish();
                break;
            }

            case R.id.action_setting: {
                Intent intent = new Intent();
                intent.setClass(this, PreferencesFromXml.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            }
        }

        // Handled items still go to the superclass, so the result comes from it rather than from
        // this switch.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop ()
    {
        super.onStop();

        // Without a fix the updates keep running past onStop.
        if (App.lastLocation != null){
            App.stopLocationUpdates(this, true);
        }
    }

    // execute back key
    @Override
    public void onBackPressed ()
    {
        closeActivity();
    }

    // 結束此畫面
    private void closeActivity(){
        finish();
    }


    @Override
    public void onDestroy(){
        super.onDestroy();

        // Clears and releases the table. Tasks still running post to a handler that drops messages
        // once isFinishing is true.
        if (hospitals != null){
            hospitals.clear();
            hospitals = null;
        }

        readTask = null;
        markerTask = null;
        DataCache.jsonProcessTask = null;

        // onStop leaves the updates running until a fix has come, so they end here at the latest.
        App.stopLocationUpdates(this, true);

        // Dismisses the progress and detail dialogs so neither is left showing after the activity
        // is gone.
        dismiss_progress();

        if (detail_dialog != null){
            detail_dialog.dismiss();
            detail_dialog = null;
        }
    }

    // 讀取資料
    private synchronized void loadData (){
        if (hospitals!=null) {
            return;
        }

        if (readTask != null){
            Log.d("TaiwanDengueFever", "bypass!\u3000read_data().");
            return;
        }

        readTask = new HospitalNameLoader(this, msgHandler);
        readTask.execute();
    }

    // 顯示進度
    private void showProgress() {
        // Any earlier dialog is closed first, so at most one progress dialog is held.
        dismiss_progress();

        progress_dialog = new ProgressDialog(this);
        progress_dialog.setCancelable(false);
        progress_dialog.setMessage(getString(R.string.please_wait));
        progress_dialog.show();
    }

    // 取消即隱藏進度
    private void dismiss_progress (){
        if (progress_dialog != null){
            // Cancels before dismissing, so a cancel listener would run; then drops the reference
            // so a second call does nothing.
            progress_dialog.cancel();
            progress_dialog.dismiss();
            progress_dialog = null;
        }
    }

    // 初始化 map
    private void initMap()
    {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_map);

        // Without the fragment there is no map, so only an error toast and log are produced.
        if (mapFragment == null){

            AppUtil.showToast(this, "error, map fragment is miss.");
            Log.e("TaiwanDengueFever", "error, map fragment is miss.");
        }
        else
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.show(mapFragment).commit();

            // onMapReady is delivered later, so map is still null at this point on first creation.
            mapFragment.getMapAsync(this);

            App.startLocationUpdates(this, this, map, -1);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap){

        if (googleMap == null) {
            Log.e("TaiwanDengueFever", "error! map==null.");
            AppUtil.showToast(this, "error! map==null.");
            return;
        }

        // From here on, addMarkers and the handler can draw on the map.
        map = googleMap;

        App.setupMap(this, map, false, true, false, true);
        // Besides wiring the location button, this draws markers whose data arrived before the map
        // did.
        setupMyLocation();
    }


    private boolean setupMyLocation()
    {
        // Returns false only when there is no map yet; otherwise it triggers loading or drawing
        // and returns true.
        if (map == null) { return false; }

        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {

                // Returning false lets the map's default my-location behaviour run when no fix is
                // stored yet.
                if (App.lastLocation == null) {
                    return false;
                }

                MapHelper.moveCamera(map, App.lastLocation.getLatitude(),
                        App.lastLocation.getLongitude(), 17, true);

                return true;
            }
        });

        // Data missing means a load is started, or a running one is left alone. Data present but
        // no markers means the markers are drawn now.
        if (hospitals == null) {
            loadData();
        }
        else if (list_markers == null || hm_map_markerid == null) {
            is_allow_add_map_marker = true;

            addMarkers();
        }
        return true;
    }

    // 新增 markers
    private synchronized void addMarkers()
    {
        // Each guard returns silently. A call made before the map exists is repeated later by
        // setupMyLocation.
        if (map == null) { return; }
        if (!is_allow_add_map_marker || markerTask != null) {
            Log.d("TaiwanDengueFever", "bypass add map marker");
            return;
        }
        // At least two entries are required, so a table with one entry draws nothing.
        if (hospitals == null || hospitals.size() <= 1) {
            Log.e("TaiwanDengueFever", "NO data.");
            return;
        }

        // 清除舊的 markers
        clearMarkers();

        markerTask = new FacilityMarkerTask(this, msgHandler, hospitals);
        markerTask.execute();
    }

    private void handleMarkerTap (Marker marker){
        if (marker == null) { return; }

        String error = null;
        // Only markers recorded with a non-empty key open a dialog; others are only logged.
        if (hm_map_markerid != null && hm_map_markerid.size() > 0){

            String key = hm_map_markerid.get(marker.getId());
            if (key != null && !key.isEmpty()) {
                showDetailDialog(marker);
            }
            else {
                error = "no this item.";
            }
        }
        else {
            error = "no data.";
        }

        if (error != null) {
            Log.e("TaiwanDengueFever", error);
        }
    }

    private void setupInfoWindowClick(){

        // Installed only after markers are tracked; the listener checks the lookup again because
        // clearMarkers can null it later.
        if (map != null && list_markers != null && hm_map_markerid != null){
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    if (map == null || hm_map_markerid == null || hm_map_markerid.size() <= 0) {
                        Log.e("TaiwanDengueFever", "no hm_map_markerid data.");
                        return;
                    }

                    // Keeps the info window open while the detail dialog is built for the same
                    // marker.
                    marker.showInfoWindow();
                    handleMarkerTap(marker);
                }
            });
        }
    }

    // 顯示 marker 詳細；目前資料是醫院.
    private synchronized void showDetailDialog(Marker marker){
        // Any dialog still open is closed first, so taps never stack dialogs.
        if (detail_dialog != null){
            if (detail_dialog.isShowing()) {
                detail_dialog.dismiss();
            }
            detail_dialog = null;
        }

        if (marker == null) { return; }

        if (marker.getPosition() == null) { return; }
        if (hospitals == null || hm_map_markerid == null) { return; }

        // The marker id leads to the table key, and the key leads to the detail list; a missing or
        // blank key at either step shows nothing.
        String key = hm_map_markerid.get(marker.getId());
        if (key == null || key.trim().isEmpty()){ return; }

        ArrayList<String> list_detail = hospitals.get(key);
        if (list_detail == null){ return; }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.activity_place_detail_old, null);
        builder.setView(view);

        // The map buttons are set up only when the list has a non-null second element. Otherwise
        // they keep their layout state.
        if (list_detail.size() > 1 && list_detail.get(1) != null)
        {
            Button btn_goto_googlemap = view.findViewById(R.id.btn_goto_googlemap);
            Button btn_goto_streetview = view.findViewById(R.id.btn_goto_streetview);

            double dbl_lat = marker.getPosition().latitude;
            double dbl_longi = marker.getPosition().longitude;

            // A coordinate of exactly 0 hides both buttons instead of pointing them at that
            // position.
            if (dbl_lat != 0 && dbl_longi != 0) {
                // 導引到地圖上的這個位置
                MapHelper.setupMapButtons(this,
                        btn_goto_googlemap, btn_goto_streetview, null, dbl_lat, dbl_longi);
            }
            else {

                btn_goto_googlemap.setVisibility(View.GONE);
                btn_goto_streetview.setVisibility(View.GONE);
            }
        }

        String title = getString(R.string.str_ns1_description);
        builder.setTitle(("" + title).trim());

        String s = "";

        TextView tv_name = view.findViewById(R.id.tv_name);

        // Element 0 is skipped. Elements 1 and 2 are printed bare, and elements 3 to 7 get a label
        // in front. An 8-element list gives seven lines, the last being "Tel: " plus element 7.
        // Elements past 7 are printed bare.
        for (int i=0; i<list_detail.size(); i++){

            if (i == 0) { continue; }

            if (i == 3) { s = s + "ID:"; }
            else if (i == 4){ s = s + getString(R.string.str_address) + ":"; }
            else if (i == 5){ s = s + getString(R.string.latitude) + ":"; }
            else if (i == 6){ s = s + getString(R.string.longitude)  +":"; }
            else if (i == 7){ s = s + "Tel: "; }

            s = s + list_detail.get(i).trim() + "\n";
        }

        // The string stays empty when the list has only element 0, and the name view is then
        // hidden.
        if (s == null || s.isEmpty()){
            tv_name.setVisibility(View.GONE);
        }
        else {

            tv_name.setText(s);
            tv_name.setVisibility(View.VISIBLE);
        }

        builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
                // Clears the field so the next showDetailDialog has nothing to dismiss.
                detail_dialog = null;
            }
        });

        builder.setCancelable(true);

        detail_dialog = builder.create();
        detail_dialog.setCancelable(true);
        detail_dialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {

        if (map == null) {
            return;
        }
        if (location == null) {
            Log.e("TaiwanDengueFever", "location == null");
            return;
        }

        // The toast appears only for the first fix, since lastLocation is set right after.
        if (App.lastLocation == null){
            AppUtil.showToast(this, false, getString(R.string.onLocationChanged) + "(" + App.locationCount + ")");
        }

        App.lastLocation = location;

        // The camera follows only while locationCount is 2 or less and no marker task is running.
        // Later fixes just update lastLocation and the count.
        if (App.locationCount <= 2 && markerTask == null)
        {
            double lati = App.lastLocation.getLatitude();
            double longi = App.lastLocation.getLongitude();

            LatLng position = new LatLng(lati, longi);

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, App.zoomLevel));
        }

        App.locationCount++;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only the disabled event is acted on; enabling and status changes are ignored.
        AppUtil.showAlert(this, true, true, getString(R.string.gps_not_enable));
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // 顯示地圖 and markers
    private void showMapAndMarkers(){

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_map);

        if (mapFragment == null){
            return;
        }

        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.show(mapFragment).commit();

            if (hospitals == null) {
                loadData();
                return;
            }

            if (hm_map_markerid == null || list_markers == null) {
                is_allow_add_map_marker = true;
                addMarkers();
                return;
            }

            // Reached only when both data and markers exist; map may still be null here if
            // onMapReady has not run.
            MapHelper.showMarkers(map, list_markers, true);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    ////////////// 處理 messages
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg)
        {
            // Drops every message after finish() has been called, including those from tasks whose
            // fields onDestroy already nulled.
            if (isFinishing()) {
                Log.e("TaiwanDengueFever", "bypass because this activity was finished.");
                return;
            }

            Bundle bundle = null;
            String message = null;

            switch (msg.what) {

                case 7340049: // data missing, read again
                    // The loader that found no data is done, so it must not block the new one.
                    readTask = null;
                    loadData();
                    break;

                case 7340086: // get data complete

                    if (msg.obj != null) {
                        // The field is cleared only when a result object came with the message.
                        readTask = null;

                        if (hospitals != null) {
                            hospitals.clear();
                            hospitals = null;
                        }

                        // The sender must put this exact map type in msg.obj; the cast is
                        // unchecked.
                        hospitals = (HashMap<String, ArrayList<String>>) (msg.obj);

                        is_allow_add_map_marker = true;

                        addMarkers();

                        updateActionBar();
                    }
                    break;

                case 9437237: // show progress
                    showProgress();
                    break;

                case 152043537: { // show message
                    if (msg.obj != null) {
                        message = (String) (msg.obj);
                        AppUtil.showMessage(MapMain_Hospital_NS1.this, message);
                    }
                    break;
                }

                case 9437238: // hide progress
                    dismiss_progress();
                    break;

                case 7340293: { // add one marker

                    // A return rather than a break: the marker message is dropped if the map is
                    // gone.
                    if (map == null) { return; }
                    if (msg.obj == null) {
                        break;
                    }

                    bundle = (Bundle) (msg.obj);

                    String title = bundle.getString("title", "");
                    String snippet = bundle.getString("snippet", "");
                    double dbl_lat = bundle.getDouble("lat", 0);
                    double dbl_lon = bundle.getDouble("longi", 0);

                    String color = bundle.getString("color", "");

                    // Colours are tested in a fixed order and green is the default. For example,
                    // "ORANGE_RED" matches RED before ORANGE is tested, and an empty string stays
                    // green.
                    float mkr_color = BitmapDescriptorFactory.HUE_GREEN;

                    if (color.contains("VIOLET")) {
                        mkr_color = BitmapDescriptorFactory.HUE_VIOLET;
                    } else if (color.contains("RED")) {
                        mkr_color = BitmapDescriptorFactory.HUE_RED;
                    } else if (color.contains("ORANGE")) {
                        mkr_color = BitmapDescriptorFactory.HUE_ORANGE;
                    }
                    else if (color.contains("YELLOW")) {
                        mkr_color = BitmapDescriptorFactory.HUE_YELLOW;
                    } else if (color.contains("CYAN")) {
                        mkr_color = BitmapDescriptorFactory.HUE_CYAN;
                    }

                    BitmapDescriptor bmp_descriptor = BitmapDescriptorFactory.defaultMarker(mkr_color);

                    Marker mkr = map.addMarker(new MarkerOptions()
                            .title(title)
                            .position(new LatLng(dbl_lat, dbl_lon))
                            .snippet(snippet)
                            .icon(bmp_descriptor));

                    // A marker without a key is drawn but not tracked, so tapping its info window
                    // only logs "no this item.".
                    String hm_key = bundle.getString("hm_key", "");
                    if (!hm_key.isEmpty()) {

                        // The two collections are always created together, keeping them both null
                        // or both non-null.
                        if (hm_map_markerid == null) {
                            hm_map_markerid = new HashMap<>();
                            list_markers = new ArrayList<>();
                        }

                        hm_map_markerid.put(mkr.getId(), hm_key);

                        list_markers.add(mkr);
                    }
                    break;
                }

                case 7340294: { // marker task complete

                    if (list_markers != null) {

                        if (list_markers.size() > 0) {

                            // Markers are shown only when at least one was tracked; an empty run
                            // still clears the task and the progress dialog.
                            MapHelper.showMarkers(map, list_markers, true);
                        }
                    }

                    if (markerTask != null) {
                        markerTask = null;
                    }

                    is_allow_add_map_marker = true;

                    // Info-window clicks are hooked up only now, after the tracking collections
                    // exist.
                    setupInfoWindowClick();

                    dismiss_progress();

                    break;
                }

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    // 清除所有 markers
    private synchronized void clearMarkers(){
        // map.clear removes every marker on the map, not only the ones tracked here.
        if (map != null) { map.clear(); }

        if (hm_map_markerid != null){
            hm_map_markerid.clear();
            hm_map_markerid = null;
        }

        if (list_markers != null){
            list_markers.clear();
            list_markers = null;
        }

        is_allow_add_map_marker = true;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String permissions[],
                                            int[] grantResults) {

        // Reacts only to request code 2457 and only when the first result is granted. It restarts
        // updates, then runs setupMyLocation, which also loads or draws data when needed.
        if (requestCode == 2457)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                App.startLocationUpdates(this, this, map, -1);
                setupMyLocation();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
