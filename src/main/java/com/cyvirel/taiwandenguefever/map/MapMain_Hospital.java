/*
 * Shows hospital locations as coloured markers on a Google map and opens a detail dialog for the
 * marker the user picks. Two background tasks do the work and report back through MessageHandler.
 * HospitalDataLoader delivers the hospital table (message 7340086). The handler stores it and
 * calls addMarkers, which clears the map and starts GeocodedMarkerTask. That task posts one
 * message per marker (7340293) and then a completion message (7340294). The handler records each
 * marker against its hospital key, zooms to fit all markers and wires the info-window click that
 * opens the dialog. The two task fields act as in-flight guards, and map readiness and data
 * arrival may happen in either order.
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvirel.taiwandenguefever.App;
import com.cyvirel.taiwandenguefever.AppUtil;
import com.cyvirel.taiwandenguefever.DataCache;
import com.cyvirel.taiwandenguefever.MapHelper;
import com.cyvirel.taiwandenguefever.PreferencesFromXml;
import com.cyvirel.taiwandenguefever.R;
import com.cyvirel.taiwandenguefever.data.GeocodedMarkerTask;
import com.cyvirel.taiwandenguefever.data.HospitalDataLoader;
import com.cyvirel.taiwandenguefever.util.AdManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 顯示醫院位置的地圖
 */
public class MapMain_Hospital extends AppCompatActivity implements
                                             OnMapReadyCallback,
                                             LocationListener
{
    // 訊息交換
    private MessageHandler messageHandler = new MessageHandler();

    /**
     * Stays null until onMapReady runs; every method that draws on the map returns early while it
     * is null.
     */
    private GoogleMap map = null;

    /**
     * Non-null while a load task is in flight, so loadHospitalData will not start a second one; it
     * is cleared when message 7340086 brings data.
     */
    private HospitalDataLoader dataReader;
    /**
     * Non-null while markers are being placed; addMarkers refuses to start again and
     * onLocationChanged stops moving the camera until message 7340294 clears it.
     */
    private GeocodedMarkerTask markerLoader;

    private ProgressDialog progressDialog;
    /**
     * At most one detail dialog is kept; showMarkerDetail dismisses the previous one before
     * building a new one.
     */
    private AlertDialog detailDialog;

    /**
     * Maps a hospital key to that hospital's field list; index 1 is the name shown as the dialog
     * title, and the entry count is shown in the action bar title.
     */
    private HashMap<String, ArrayList<String>> hospitalData;

    /**
     * Maps a Marker id to its hospitalData key; markers holds the same markers in the order they
     * were added. The handler creates both together and resetMap nulls both together.
     */
    private HashMap<String, String> markerKeys = null;
    private ArrayList<Marker> markers = null;

    /**
     * addMarkers proceeds only while this is true; resetMap and every caller set it to true before
     * asking for markers.
     */
    private boolean loadPending = true;//可做地圖或資料的更新


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_map_hospital);
        // ------------------------------
        // 設定 google map
        initMapFragment();

        // On a fresh create hospitalData is null, so this only starts the data load; markers
        // follow once both the data and the map exist.
        refreshMap();

        AdManager.setupBannerAd(this, false, true);
        AdManager.setupBannerAd(this, true, true);
    }

    private void updateTitle() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        String title = getString(R.string.item_hospital);
        if (hospitalData != null) {
            // For example, 120 entries give the title "(120)" followed by the hospital label.
            title = "(" + hospitalData.size() + ")" + title ;
        }
        actionBar.setTitle(title);

        // 顯示 Home 按鈕為返回鍵
        actionBar.setDisplayHomeAsUpEnabled(true);
        // 顯示標題
        actionBar.setDisplayShowTitleEnabled(true);
        // Rebuilds the options menu after the action bar changes.
        this.invalidateOptionsMenu();
    }


    @Override
    public void onBackPressed()  {
        // Only finishes here; location updates are stopped in onStop or onDestroy.
        finishActivity();
    }

    /**
     * 當使用者選定 地址標記點, 會呼叫本常式
     * @param marker 當使用者選定 地址
     */
    private void onMarkerSelected(Marker marker) {
        // 判斷選定 地址標記點
        if (null == marker) {
            return;
        }

        // no marker data.
        if (markerKeys == null || markerKeys.size() <= 0) {
            Log.e("TaiwanDengueFever", "no data.");
            return;
        }

        // Markers that were added without a hospital key have no entry here, so selecting them
        // does nothing.
        String pKey = markerKeys.get(marker.getId()); // 地址ID。

        if (null==pKey || pKey.isEmpty()) {
            Log.e("TaiwanDengueFever", "no this item.");
            return;
        }

        showMarkerDetail(marker);

    }

    /**
     * 將所有醫院地址存入地圖中。
     */
    private synchronized void addMarkers()  {
        if (map == null) {
            return;
        }
        // Starting a second marker task while one runs would place every hospital twice.
        if (!loadPending || markerLoader != null) {
            Log.d("TaiwanDengueFever", "bypass add map marker");
            return;
        }

        // no data
        if (hospitalData == null || hospitalData.size() <= 1) {
            Log.e("TaiwanDengueFever", "NO data.");
            return;
        }

        // 重設 map
        resetMap();

        // The task gets the handler and the table; its results come back only as messages to
        // MessageHandler.
        markerLoader = new GeocodedMarkerTask(this, messageHandler, hospitalData);
        markerLoader.execute();


    }

    private synchronized void showMarkerDetail(Marker marker) {
        if (detailDialog != null) {
            if (detailDialog.isShowing()) {
                detailDialog.dismiss();
            }
            detailDialog = null;
        }

        if (null == marker || marker.getPosition() == null) {
            return;
        }

        if (hospitalData == null || markerKeys == null) {
            return;
        }

        // 確認在陣列中找到此筆地址
        String pKey = markerKeys.get(marker.getId());
        if (pKey == null || pKey.trim().isEmpty()) {
            return;
        }

        ArrayList<String> item = hospitalData.get(pKey);
        if (item == null) {
            return;
        }

        // 顯示地址內容
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 注意：要在 dialog 內 加上所要連結的 layout 檔
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_place_detail_old, null);

        builder.setView(view);

        // 顯示 Google map 和 google street view.
        Button btn_map = view.findViewById(R.id.btn_goto_googlemap);
        Button btn_streetView = view.findViewById(R.id.btn_goto_streetview);

        // The coordinates come from the marker itself, not from the field list.
        if (item.get(1) != null) {
            //set up map button, click to google map.
            double latitude = marker.getPosition().latitude;
            double longitude = marker.getPosition().longitude;

            // A zero latitude or longitude is taken to mean no usable position, so both navigation
            // buttons are hidden.
            if (latitude == 0 || longitude == 0) {
                btn_map.setVisibility(View.GONE);
                btn_streetView.setVisibility(View.GONE);
            } else {
                MapHelper.setupMapButtons(this
                        , btn_map, btn_streetView
                        , null, latitude, longitude);
            }
        }

        // 設定標題文字
        String title = "";
        title += item.get(1);

        // 去除左右空白
        title = title.trim();

        builder.setTitle(title);// 標題


        StringBuilder sb = new StringBuilder();

        // 設置顯示詳細資訊
        TextView detailView = view.findViewById(R.id.tv_name);
        String detailText = "";
        // Indices 0, 1, 2, 6, 9 and 10 are skipped, 3 and 7 get a blank line first, and 5 gets the
        // valid-date label. For an 8-field item the text is "\n f3\n f4\n label: f5\n \n f7\n".
        // Index 4 and indices from 8 up (except 9 and 10) are printed as they are.
        for (int i=0; i<item.size(); i++) {
            switch (i) {
                case 0:
                    continue;
                case 1: // 名稱 (顯示於標題)
                    continue;
                case 2:
                    continue;
                case 3:
                    sb.append("\n");
                    break;
                case 5: // [有效期限]
                    sb.append(getString(R.string.hospital_valid_date)).append(": ");
                    break;
                case 6:
                    continue;
                case 7:
                    sb.append("\n");
                    break;
                case 9:
                    continue;
                case 10:
                    continue;
            }

            sb.append(item.get(i).trim()).append("\n");
        }

        detailText = sb.toString();

        // The builder never yields null; the text is empty only when no printed index exists, as
        // with an item of three fields or fewer.
        if (detailText == null || detailText.isEmpty()) {
            detailView.setVisibility(View.GONE);
        } else {
            detailView.setText(detailText);
            detailView.setVisibility(View.VISIBLE);
        }

        // 正向的按鈕 (OK)
        builder.setPositiveButton(getString(R.string.str_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 關閉對話窗
                        dialog.dismiss();
                        // Clearing the field means the next showMarkerDetail has no dialog left to
                        // dismiss.
                        detailDialog = null;
                    }
                });

        builder.setCancelable(true);// 按下返回鍵會關閉對話窗

        detailDialog = builder.create();

        detailDialog.setCancelable(true);
        detailDialog.show();
    }

    private void finishActivity() {
        finish();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            // The dialog is both cancelled and dismissed, then dropped, so showProgress always
            // starts from nothing.
            progressDialog.cancel();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Removes everything drawn on the map, not only hospital markers, and drops the id map so
     * stale ids cannot resolve.
     */
    private synchronized void resetMap() {
        // 清除舊有地圖資料
        if (map != null) {
            map.clear();
        }
        if (markerKeys != null) {
            markerKeys.clear();
            markerKeys = null;
        }
        if (markers != null) {
            markers.clear();
            markers = null;
        }
        loadPending = true;
    }

    private synchronized void loadHospitalData() {
        // The data is read at most once while it is held; a second load needs hospitalData cleared
        // first.
        if (hospitalData != null) {
            return;
        }

        if (dataReader != null) {
            Log.d("TaiwanDengueFever", "bypass!　read_data().");
            return ;
        }

        dataReader = new HospitalDataLoader(this, messageHandler);
        dataReader.execute();

    }

    private boolean setupMyLocation() {
        if (map == null) {
            return false;
        }

        // Zooms to level 17 on the last fix. Returning false when no fix exists yet lets the map
        // fall back to its default my-location behaviour.
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {

                if (App.lastLocation == null) {
                    return false;
                }
                // 將地圖放大 [目前位置]。
                MapHelper.moveCamera(map, App.lastLocation.getLatitude(), App.lastLocation.getLongitude(), 17, true);
                return true;
            }
        });

        // Covers data that arrived before the map was ready: addMarkers bailed then on the null
        // map, so markers are placed now.
        if (hospitalData == null) {
            // 將所有醫院資料存入記憶體
            loadHospitalData();
        }
        else if (markers == null || markerKeys == null) {
            // 標記所有點
            loadPending = true;
            addMarkers();
        }

        return true;
    }

    private void setupInfoWindowClick() {
        // The listener is registered only once markers exist; it is called again after each marker
        // task completes.
        if (map == null || markers == null || markerKeys == null) {
            return;
        }

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                // 顯示地址資料
                if (map == null ||
                        markerKeys == null || markerKeys.size() <= 0) {
                    Log.e("TaiwanDengueFever", "no hm_map_markerid data.");
                    return;
                }

                // 顯示標記點資訊
                marker.showInfoWindow();

                // 當使用者選定 地址標記點, 會呼叫本常式
                onMarkerSelected(marker);
            }
        });
    }


    private void initMapFragment() {
        SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        if (mf == null) {
            AppUtil.showMessage(this, "error, map fragment is miss.");
            Log.e("TaiwanDengueFever", "error, map fragment is miss.");
            return;
        }

        getSupportFragmentManager().beginTransaction()
                .show(mf)
                .commit();

        // 開啟 google map.
        mf.getMapAsync(this);

        // Passes the map field as it stands now, which may still be null here.
        App.startLocationUpdates(this, this, map, -1);

    }

    private void showProgress() {
        // Any earlier dialog is closed first, so at most one progress dialog exists.
        hideProgress();

        progressDialog = new ProgressDialog(this);

        // The user cannot dismiss it; only the handler's hide message, or onDestroy, closes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
    }

    private void refreshMap() {
        SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        if (mf==null) {
            return;
        }

        try {

            if (mf != null) {
                // 顯示地圖
                getSupportFragmentManager().beginTransaction()
                        .show(mf)
                        .commit();
            }

            // no data. 讀取資料
            if (hospitalData == null) {
                // Three states lead to three actions: with no data the table is loaded, with data
                // but no markers the markers are placed, and with both the view zooms to all
                // markers and clicks are wired.
                loadHospitalData();
            } else if (markers == null || markerKeys == null) {
                loadPending = true;
                addMarkers();
            } else {
                // 將地圖縮放到所有標記
                MapHelper.showMarkers(map, markers, true);

                // 顯示地址資料
                setupInfoWindowClick();
            }
        } catch (Exception e) {
            // Any failure here is only printed, and the activity stays open.
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap == null) {
            Log.e("TaiwanDengueFever", "error! map==null.");
            AppUtil.showMessage(this, "error! map==null.");
            return;
        }

        map = googleMap;
        App.setupMap(this, map, false, true, false, true);
        // The map may arrive after the data, so this also places the markers.
        setupMyLocation();
    }



    // --------------   設定 menu -------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.mapmenu_hospital, menu);
        return super.onCreateOptionsMenu(menu);// 讓系統去更新menu的圖示狀態
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home://back
            case R.id.action_exit:
            case R.id.menu_home:
                // Falls through into action_back, so these three items stop location updates and
                // then finish, while action_back only finishes.
                App.stopLocationUpdates(this, true);
            case R.id.action_back:
                finish();
                break;

            case R.id.action_setting:
                // Preferences
                Intent intent = new Intent();
                intent.setClass(this, PreferencesFromXml.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(
                        intent
                );

                break;

            default:
                break;
        }//switch()

        // The superclass handler still runs for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // When request 2457 is granted, location updates restart with the current map and the
            // my-location setup runs again.
            case 2457:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    App.startLocationUpdates(this, this, map, -1);
                    setupMyLocation();
                }
                break;
        }//switch()
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 更新 title (MENU BAR)
        updateTitle();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // disable GPS update

        if (App.lastLocation != null) {
            // Updates stop here only once a fix has arrived.
            App.stopLocationUpdates(this, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (hospitalData != null) {
            // Releases the hospital table; the running tasks' fields are cleared too, so nothing
            // on this activity still refers to them.
            hospitalData.clear();
            hospitalData = null;
        }

        dataReader = null;
        markerLoader = null;

        // onStop leaves the updates running until a fix has come, so they end here at the latest.
        App.stopLocationUpdates(this, true);

        // Also drops the shared cached data held in DataCache.
        DataCache.data = null;

        // 關閉進度指示器
        hideProgress();
        // Closes any open dialog so none outlives the activity's window.
        if (detailDialog != null) {
            detailDialog.dismiss();
            detailDialog = null;
        }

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

        // 第一次收到位置時顯示訊息
        if (App.lastLocation == null) {
            AppUtil.showToast(this, false,
                    getString(R.string.onLocationChanged)
                            + "(" + App.locationCount + ")");
        }

        // 儲存最後一次接收位置
        App.lastLocation = location;

        // 只在前幾次且沒有標記任務執行時移動地圖
        if (App.locationCount <= 2 && markerLoader == null)
        {
            double latitude = App.lastLocation.getLatitude();
            double longitude = App.lastLocation.getLongitude();

            LatLng curLoc = new LatLng(latitude, longitude);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(curLoc, App.zoomLevel));
        }

        // 累計呼叫次數
        App.locationCount++;

    }


    @Override
    public void onProviderDisabled(String provider) {
        // 無法取得GPS座標位置

        AppUtil.showAlert(this, true, true, getString(R.string.gps_not_enable));
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Created with the activity, so the tasks' messages are handled on the thread that created the
     * activity.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Late task messages arrive after the user has left, and touching the map or showing
            // dialogs then is pointless, so they are dropped.
            if (isFinishing()) {
                Log.e("TaiwanDengueFever", "bypass because this activity was finished.");
                return;
            }

            Bundle b;
            switch (msg.what) {
                //顯示訊息
                case 152043537:

                    if (msg.obj != null) {
                        String strMsg = (String) msg.obj;
                        AppUtil.showMessage(MapMain_Hospital.this, strMsg);
                    }
                    break;

                // 顯示標記
                case 7340293:
                    if (map == null) {
                        return;
                    }

                    if (msg.obj != null) {
                        b = (Bundle) (msg.obj);
                        String title = b.getString("title", "");
                        String snippet = b.getString("snippet","");
                        double lat = b.getDouble("lat", 0);
                        double longi = b.getDouble("longi", 0);

                        String strColor = b.getString("color","");
                        // Green is the default when no colour name matches.
                        float color = BitmapDescriptorFactory.HUE_GREEN;
                        // Checks run in this order and use contains, so a value containing both
                        // VIOLET and RED gets violet.
                        if(strColor.contains("VIOLET")){
                            color = BitmapDescriptorFactory.HUE_VIOLET;//270
                        }
                        else if(strColor.contains("RED")){
                            color = BitmapDescriptorFactory.HUE_RED;//0
                        }
                        else if(strColor.contains("ORANGE")){
                            color = BitmapDescriptorFactory.HUE_ORANGE;//30
                        }
                        else if(strColor.contains("YELLOW")){
                            color = BitmapDescriptorFactory.HUE_YELLOW;//60
                        }
                        else if(strColor.contains("CYAN")){
                            color = BitmapDescriptorFactory.HUE_CYAN;//180
                        }

                        // 將 地址放置於地圖上
                        Marker marker = map.addMarker(new MarkerOptions()
                                .title(title)
                                .position(new LatLng(lat, longi))
                                .snippet(snippet)
                                .icon(BitmapDescriptorFactory.defaultMarker(color)));

                        // A marker with an empty key is drawn but not recorded, so it cannot be
                        // selected and is left out of the zoom to all markers.
                        String hm_key = b.getString("hm_key", "");//key

                        // 新增 地址標記id

                        if (!hm_key.isEmpty()) {
                            // initialize if markerKeys == null
                            if (markerKeys == null) {
                                // Both collections are created on the first keyed marker and grow
                                // in step.
                                markerKeys = new HashMap<>();
                                markers = new ArrayList<>();
                            }

                            // add elements
                            markerKeys.put(marker.getId(), hm_key);
                            markers.add(marker);
                        }

                    }

                    break;

                case 7340294:// 標記任務執行完畢
                    // 縮放到適當的檢視以顯示所有標記
                    if (markers != null && markers.size() > 0) {
                        MapHelper.showMarkers(map, markers, true);
                    }

                    // Clearing the guard lets addMarkers run again and lets location fixes move
                    // the camera.
                    if (markerLoader != null) {
                        markerLoader = null;
                    }

                    // No break follows this case, so execution continues into 9437238 and the
                    // progress dialog is hidden after the markers are wired.
                    loadPending = true;

                    setupInfoWindowClick();

                    // 接著關閉進度指示器

                case 9437238:
                    hideProgress();
                    break;

                case 9437237:
                    showProgress();
                    break;

                // 資料讀取完畢
                case 7340086:

                    // A message with no table is ignored, and dataReader then stays set.
                    if (msg.obj !=null){
                        dataReader = null;

                        if (hospitalData != null) {
                            hospitalData.clear();
                            hospitalData = null;
                        }

                        // The loader is expected to send the table as this map type; the cast is
                        // unchecked.
                        hospitalData = (HashMap<String, ArrayList<String>>) msg.obj;

                        loadPending = true;

                        // If the map is not ready yet this returns without drawing, and onMapReady
                        // places the markers later.
                        addMarkers();

                        updateTitle();
                    }

                    break;

                // 讀取資料
                case 7340049:
                    // Loading is a no-op when the table is already held or a load is running.
                    loadHospitalData();
                    break;


                default:
                    super.handleMessage(msg);// 不在此 case 之列
                    break;
            }

        }
    }

}
