/*
 * Shows Taiwan dengue case data either on a Google map or in a list fragment, switched by the
 * bottom navigation through the shared static viewMode. When updateView finds no records in
 * DataCache it starts an update; the update-done message starts an IncidenceTask parse, and the
 * map-ready message for slot 0 calls reloadMarkers. reloadMarkers starts a MapMarkerTask for raw
 * records or a CaseCountTask for grouped counts, and MessageHandler adds each reported marker. It
 * records each marker's id against a data key in hm_map_markerid, so a tapped info window can be
 * traced back to its record. markerTask allows one marker run at a time, and needsReload decides
 * whether a reload may run at all.
 */
package com.cyvirel.taiwandenguefever.map_list;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.cyvirel.taiwandenguefever.App;
import com.cyvirel.taiwandenguefever.AppUtil;
import com.cyvirel.taiwandenguefever.DataCache;
import com.cyvirel.taiwandenguefever.MapHelper;
import com.cyvirel.taiwandenguefever.PreferencesFromXml;
import com.cyvirel.taiwandenguefever.R;
import com.cyvirel.taiwandenguefever.data.CaseCountTask;
import com.cyvirel.taiwandenguefever.data.IncidenceTask;
import com.cyvirel.taiwandenguefever.data.MapMarkerTask;
import com.cyvirel.taiwandenguefever.data.model.CaseRecord;
import com.cyvirel.taiwandenguefever.util.AdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 主程式介面 map fragment
 */
public class MainActivity_Map_Dengue extends AppCompatActivity
        implements OnMapReadyCallback, LocationListener {

    //顯示模式: 0-清單模式, 1-地圖模式
    public static int viewMode = 1;
    //marker id 對應資料 key
    public static HashMap<String, String> hm_map_markerid;
    //日期過濾: 0-全部, 7-近7天, 1-近1個月, 3-近3個月, 6-近6個月, 100-原始資料
    public static int dayFilter = 100;

    //用來顯示對話框
    private AlertDialog detailDialog;
    //進度條
    private ProgressBar progressBar;
    //底部導覽列
    private BottomNavigationView bottomNav;
    //處理背景工作傳回的訊息
    private MessageHandler handler = new MessageHandler();
    //用來標記 更新對話框是否正顯示中
    public boolean updateDialogShowing = false;
    //地圖
    private GoogleMap googleMap = null;
    //註冊此地圖需要重新載入
    private boolean needsReload = true;
    //地圖marker陣列紀錄
    private ArrayList<Marker> markerList = null;
    //過濾單一案例以下的marker
    private boolean hideSingleMarkers = false;
    //地圖顯示工作,不允許同時執行兩項 map task 功能
    private AsyncTask<Void, Void, Boolean> markerTask = null;
    //底部導覽列點選 itemId
    private int lastNavItemId = -1;

    //底部導覽列 點選 功能
    private BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // Reselecting the current tab returns false and does nothing. lastNavItemId
                    // starts at -1, so the first real selection always passes this check.
                    if (item.getItemId() == lastNavItemId) {
                        return false;
                    }

                    // The id is stored before the switch, so an unknown id is still remembered
                    // even though the method then returns false without changing viewMode.
                    lastNavItemId = item.getItemId();
                    switch (item.getItemId()) {
                        case R.id.navigation_list:
                            viewMode = 0;
                            break;
                        case R.id.navigation_map:
                            viewMode = 1;
                            break;
                        default:
                            return false;
                    }
                    // updateView reads the new viewMode, then hides the map and swaps in the list,
                    // or the reverse.
                    updateView();
                    return true;
                }
            };

    /**
     * 更新上方 app bar title
     */
    private void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Prefixes stack in front of the app name. With the single-case filter on and 25
        // registered markers the title reads "(25)(<ignore_count_1>)<app_name>", because the count
        // prefix is added last.
        String title = getString(R.string.app_name);
        if (hideSingleMarkers) {
            title = "(" + getString(R.string.ignore_count_1) + ")" + title;
        }

        // hm_map_markerid is null after clearMarkers and until the first marker of a new run
        // arrives, so while markers are loading the title shows no count.
        title = (null != hm_map_markerid)
                ? "(" + hm_map_markerid.size() + ")" + title : title;

        actionBar.setTitle(title);
        actionBar.setDisplayShowTitleEnabled(true);
        // Asks the framework to rebuild the options menu, which runs onCreateOptionsMenu again.
        this.invalidateOptionsMenu();
    }

    /**
     * 更新位置
     */
    synchronized private void updateLocation(Location location_new) {
        // Runs from onLocationChanged. Fixes that arrive before onMapReady has stored the map are
        // dropped and are not recorded in App.lastLocation.
        if (googleMap == null) {
            return;
        }
        if (location_new == null) {
            Log.e("TaiwanDengueFever", "location_new == null");
            return;
        }

        // The toast appears only while no fix has been stored yet, so it marks the first usable
        // fix together with the current App.locationCount.
        if (App.lastLocation == null) {
            AppUtil.showToast(this, false,
                    getString(R.string.onLocationChanged)
                            + "(" + App.locationCount + ")");
        }


        // A fix with exactly the same latitude and longitude as the stored one ends here. The
        // camera does not move and App.locationCount is not increased, so repeated identical fixes
        // do not use up the camera moves.
        if (App.lastLocation != null &&
                App.lastLocation.getLatitude() == location_new.getLatitude()
                && App.lastLocation.getLongitude() == location_new.getLongitude()) {
            Log.d("TaiwanDengueFever", "bypass! Same Location.");

            RelativeLayout rel_all = findViewById(R.id.rel_all);
            if (rel_all != null) {
                Snackbar.make(rel_all, "bypass! Same Location.",
                        Snackbar.LENGTH_SHORT).show();
            }
            return;
        }
        // Stored before any camera move, because the my-location button handler in
        // enableMyLocation reads App.lastLocation.
        App.lastLocation = location_new;

        //定位次數過多則不移動地圖
        if (App.locationCount <= 2 && markerTask == null) {
            //移動地圖
            double latitude = location_new.getLatitude();
            double longitude = location_new.getLongitude();

            LatLng latLng = new LatLng(latitude, longitude);
            // The camera only follows the fix while App.locationCount is at most 2 and no marker
            // task is running. This keeps later fixes from pulling the view away from where the
            // user is looking.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, App.zoomLevel));
        }

        // Counts only new, distinct fixes. Once the count passes 2, later fixes update
        // App.lastLocation but no longer move the map.
        ++App.locationCount;
    }

    /**
     * 點選地圖 icon, 顯示該地點資料
     */
    synchronized private void showMarkerDetail(Marker marker) {
        // Any marker without an id or a position is ignored, because both are needed to find its
        // data and to place the dialog's map buttons.
        if (marker == null || marker.getId() == null) {
            return;
        }
        if (marker.getPosition() == null) {
            return;
        }

        //檢查是否有資料
        if (dayFilter == 100) { //原始資料
            // The data source depends on the filter. In raw mode (100) the keys are positions in
            // DataCache.getRecords(). In the grouped modes they are keys of type cache 0.
            if (DataCache.getRecords() == null || DataCache.getRecords().size() <= 0) {
                return;
            }
        } else {
            if (DataCache.getTypeCache0() == null) { //group by
                return;
            }
        }

        //檢查 hm_map_markerid, arr_marker
        if (hm_map_markerid == null || hm_map_markerid.size() <= 0) {
            Log.e("TaiwanDengueFever", "no hm_map_markerid data.");
            return;
        }
        if (markerList == null || markerList.size() <= 0) {
            Log.e("TaiwanDengueFever", "no arr_marker data.");
            return;
        }

        //檢查是否有該筆 marker
        boolean found = false;
        // Only markers in the current markerList are handled. An id not registered by the latest
        // marker run returns without showing a dialog.
        for (Marker next : markerList) {
            if (marker.getId().equals(next.getId())) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }


        //開始取得資訊...
        String markerId = marker.getId();
        if (markerId == null || markerId.trim().isEmpty()) {
            return;
        }
        // Looks up the data key saved for this marker id when MessageHandler added the marker.
        String hm_key = hm_map_markerid.get(markerId);
        if (hm_key == null || hm_key.trim().isEmpty()) {
            return;
        }


        //能得到的資料.
        String message = "";
        String title = "";
        String raddr = "";

        //parse hm_map_markerid
        if (dayFilter == 100) { //原始資料
            //將 hm_key 轉成 position.
            int n_position = Integer.parseInt(hm_key);
            // In raw mode the key is a decimal list index. An index outside the records list, such
            // as "12" when there are 10 records, returns with no dialog.
            if (n_position < 0 || n_position >= DataCache.getRecords().size()) {
                return;
            }

            CaseRecord caseRecord = DataCache.getRecords().get(n_position);
            if (caseRecord == null) {
                return;
            }

            // The dialog body comes from the record's own format(), and the title is its onset
            // date. raddr joins county, town and village, and is handed to the map and street view
            // buttons.
            message = caseRecord.format();
            title = caseRecord.getOnsetDate();
            raddr = caseRecord.getResidenceCounty() +
                    caseRecord.getResidenceTown() +
                    caseRecord.getResidenceVillage();
        } else {
            // Each grouped entry is a map keyed by the Chinese column names read below, plus the
            // window counts "7d", "1m", "3m" and "6m".
            Map<String, ?> hm = DataCache.getTypeCache0().get(hm_key);
            if (hm == null) {
                return;
            }


            if (marker.getPosition() == null) {
                return;
            }

            //取得縣市, 鄉鎮, 村里名稱
            String rcounties = "" + hm.get("居住縣市");
            // The "" + concatenation turns a missing value into the text "null". That is why the
            // checks below look for the substring "null" instead of only testing for a null
            // reference.
            String rtown = "" + hm.get("居住鄉鎮");
            String rvillage = "" + hm.get("居住村里");
            String town_name;

            // 無居住鄉鎮(rtown)資料時, 以「其他」顯示
            if (rtown == null || rtown.isEmpty() || rtown.contains("null")) {
                // With no town the title becomes the county plus "其他"; for example "台南市" gives
                // "台南市其他". The village is appended only when it is present and is not itself "其他".
                town_name = rcounties + "其他";
            } else {
                town_name = rcounties + rtown;
                if (rvillage != null && !rvillage.isEmpty() && !rvillage.contains("null")
                        && !rvillage.contains("其他")) {
                    town_name += rvillage;
                }
            }


            //取得案例資料
            String report = "";
            // The confirmed-case line appears only when that column exists. The male and female
            // lines are always added, and show "null" when a value is missing.
            if (hm.get("確定病例數") != null) {
                report += getString(R.string.str_people_count_infection) + ": " +
                        hm.get("確定病例數") + "\n";
            }
            report += getString(R.string.men) + ": " + hm.get("男") + "\n";
            report += getString(R.string.women) + ": " + hm.get("女") + "\n";

            String title_local_time = "";

            //有分過濾日期資料, 更新 dengue_case_count
            if (dayFilter != 0) {
                // The window block is skipped only for dayFilter 0, the all-cases view. Raw mode
                // (100) never reaches this branch, so it covers filters 7, 1, 3 and 6.
                String count_7d = "" + hm.get("7d");
                String count_1m = "" + hm.get("1m");
                String count_3m = "" + hm.get("3m");
                String count_6m = "" + hm.get("6m");

                int n_7d = Integer.parseInt(count_7d);
                int n_1m = Integer.parseInt(count_1m);
                int n_3m = Integer.parseInt(count_3m);
                int n_6m = Integer.parseInt(count_6m);

                if (dayFilter == 7) {
                    title_local_time += getString(R.string.str_people_count_from_last_7day);
                } else if (dayFilter == 1) {
                    title_local_time += getString(R.string.str_people_count_from_last_1month);
                } else if (dayFilter == 3) {
                    title_local_time += getString(R.string.str_people_count_from_last_3month);
                } else if (dayFilter == 6) {
                    title_local_time += getString(R.string.str_people_count_from_last_6month);
                }
                title_local_time += getString(R.string.str_people_count_infection_2) + ": ";

                // Adds the buckets up to the chosen window. With 7d=2, 1m=3 and 3m=5, filter 3
                // gives 2+3+5=10, filter 1 gives 5, and filter 7 gives 2.
                int n_total_show
                        = ((dayFilter == 7) ? n_7d :
                        (dayFilter == 1) ? (n_7d + n_1m) :
                                (dayFilter == 3) ? (n_7d + n_1m + n_3m) :
                                        (dayFilter == 6) ? (n_7d + n_1m + n_3m + n_6m) :
                                                0);

                // For filter 7 the raw n_7d value is printed, which is the same number
                // n_total_show holds for that filter.
                if (dayFilter == 7) {
                    title_local_time += n_7d + " " + getString(R.string.str_case);
                } else if (dayFilter == 1) {
                    title_local_time += n_total_show + " " + getString(R.string.str_case);
                } else if (dayFilter == 3) {
                    title_local_time += n_total_show + " " + getString(R.string.str_case);
                } else if (dayFilter == 6) {
                    title_local_time += n_total_show + " " + getString(R.string.str_case);
                }

                report += "\n" + title_local_time + "\n";
            }
            message = report;
            title = town_name;
            // raddr is built from county, town and village without the "其他" fallback used in the
            // title, because it is given to the map buttons.
            raddr = rcounties + rtown;
            if (rvillage != null && !rvillage.isEmpty() && !rvillage.contains("其他")) {
                raddr += rvillage;
            }
        }


        //顯示該地入出的 pop up message
        showPlaceDialog(title, message, raddr,
                marker.getPosition().latitude,
                marker.getPosition().longitude);
    }

    /**
     * 啟用/停用過濾按鈕
     */
    private void setButtonsEnabled(boolean b_enabled) {
        // Switches the six filter buttons and the single-case checkbox together. bindButtons must
        // have run first, since it looks these views up.
        allButton.setEnabled(b_enabled);
        day7Button.setEnabled(b_enabled);
        month1Button.setEnabled(b_enabled);
        month3Button.setEnabled(b_enabled);
        month6Button.setEnabled(b_enabled);
        rawButton.setEnabled(b_enabled);
        hideSingleCheckBox.setEnabled(b_enabled);
    }

    /**
     * 更新地圖左下方 總共案件數量.
     */
    private void updateTotalCount(int case_count_total) {
        // The count view is looked up on first use and then reused.
        if (tv_map_total_count == null) {
            tv_map_total_count = findViewById(R.id.tv_total_count);
        }

        String s_total_count = "";
        // Filters 7, 1, 3 and 6 get their window label. Every other value, including 0 and 100,
        // gets the "since <DataCache.updateDate>" label. For example, filter 3 with 42 cases reads
        // "<last 3 months><from_2> 42 <case>".
        s_total_count += (dayFilter == 7) ?
                getString(R.string.str_people_count_from_last_7day)
                : (dayFilter == 1) ?
                getString(R.string.str_people_count_from_last_1month)
                : (dayFilter == 3) ?
                getString(R.string.str_people_count_from_last_3month)
                : (dayFilter == 6) ?
                getString(R.string.str_people_count_from_last_6month)
                : getString(R.string.str_people_count_from_1_since_1) + " " +
                DataCache.updateDate + getString(R.string.str_people_count_from_1_since_2);

        s_total_count += getString(R.string.str_people_count_from_2)
                + " " + case_count_total + " "
                + getString(R.string.str_case);
        tv_map_total_count.setText(s_total_count);
    }

    /**
     * 標記 記號
     */
    private boolean reloadMarkers() {
        // Without a pending reload request nothing is redrawn. Callers set needsReload to true
        // before calling when they want a redraw.
        if (!needsReload) {
            hideProgress();
            Log.d("TaiwanDengueFever", "bypass add map marker");
            return false;
        }
        //檢查是否正在執行新增marker
        if (markerTask != null) {
            // Only one marker task may run at a time. markerTask becomes null again only in
            // cancelTasks, which the marker-run finish message also calls.
            String s_wait = getString(R.string.please_wait);
            AppUtil.showSnackbar(this, s_wait,
                    findViewById(R.id.rel_all));
            Log.e("TaiwanDengueFever", s_wait);
            return false;
        }

        if (googleMap == null) {
            AppUtil.showSnackbar(this,
                    "map==null",
                    findViewById(R.id.rel_all));
            Log.e("TaiwanDengueFever", "map==null");
            return false;
        }

        // The filters stay disabled while the task runs. They are enabled again by cancelTasks or
        // by the enable/disable message with arg1 == 1.
        setButtonsEnabled(false);
        //開始新增marker...
        clearMarkers();

        //群組化資料
        if (dayFilter == 100) { //原始資料
            // Raw mode hands the full record list to MapMarkerTask and does not pass the
            // single-case setting.
            markerTask = new MapMarkerTask(this,
                    handler, DataCache.getRecords()); //原始資料
            markerTask.execute();
        } else {
            if (DataCache.getTypeCache0() != null &&
                    DataCache.getTypeCache0().size() >= 1) {
                clearMarkers();
                // Grouped modes give CaseCountTask type cache 0, plus the chosen window and the
                // single-case flag, so it can choose which entries to report.
                markerTask = new CaseCountTask(this,
                        handler, DataCache.getTypeCache0(),
                        dayFilter, hideSingleMarkers);
                markerTask.execute();
            } else {
                // Nothing to group yet: the filters stay usable and the next reload is not
                // bypassed.
                setButtonsEnabled(true);
                hideProgress();
                return false;
            }
        }
        // Cleared only after a task has started. clearMarkers above set it to true, so this is the
        // value it holds while the run is in progress.
        needsReload = false;
        return true;
    }

    /**
     * Never reset, so after one back press any later back press closes the activity.
     */
    private int backPressCount = 0;

    private void handleBack() {
        // The first press only shows a hint; the second and later presses stop work and finish.
        ++backPressCount;
        if (backPressCount <= 1) {
            AppUtil.showMessage(this, getString(R.string.str_back_message));
            return;
        }
        // Only a request to the runtime to collect garbage before closing.
        System.gc();

        //停止各工作
        cancelTasks();
        //關閉App
        finish();
    }

    /**
     * 按鈕
     */
    private Button allButton;
    private Button day7Button;
    private Button month1Button;
    private Button month3Button;
    private Button month6Button;
    private Button rawButton;
    /**
     * Looked up lazily in updateTotalCount, not in bindButtons.
     */
    private TextView tv_map_total_count;
    /**
     * The layout may lack this checkbox, so bindButtons attaches its listener only when it is
     * found.
     */
    private CheckBox hideSingleCheckBox;

    /**
     * Wires up the filter buttons. Each one sets dayFilter to its own value and forces a reload,
     * and pressing the filter that is already active is ignored.
     */
    private void bindButtons() {
        allButton = findViewById(R.id.btn_byall);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayFilter == 0) {
                    Log.d("TaiwanDengueFever", "bypass");
                    return;
                }

                dayFilter = 0;
                // The flag is needed because reloadMarkers returns at once when needsReload is
                // false.
                needsReload = true;
                reloadMarkers();
            }
        });

        day7Button = findViewById(R.id.btn_by7day);
        day7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayFilter == 7) {
                    Log.d("TaiwanDengueFever", "bypass");
                    return;
                }

                dayFilter = 7;
                needsReload = true;
                reloadMarkers();
            }
        });

        month1Button = findViewById(R.id.btn_by1);
        month1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayFilter == 1) {
                    Log.d("TaiwanDengueFever", "bypass");
                    return;
                }

                dayFilter = 1;
                needsReload = true;
                reloadMarkers();
            }
        });

        month3Button = findViewById(R.id.btn_by3);
        month3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayFilter == 3) {
                    Log.d("TaiwanDengueFever", "bypass");
                    return;
                }

                dayFilter = 3;
                needsReload = true;
                reloadMarkers();
            }
        });

        month6Button = findViewById(R.id.btn_by6);
        month6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayFilter == 6) {
                    Log.d("TaiwanDengueFever", "bypass");
                    return;
                }

                dayFilter = 6;
                needsReload = true;
                reloadMarkers();
            }
        });

        rawButton = findViewById(R.id.btn_raw);
        rawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayFilter == 100) {
                    Log.d("TaiwanDengueFever", "bypass");
                    return;
                }
                // Only the raw button shows the progress bar up front. reloadMarkers hides it
                // again on its early exits.
                showProgress();

                dayFilter = 100;
                needsReload = true;
                reloadMarkers();
            }
        });


        hideSingleCheckBox = findViewById(R.id.checkBox1);
        if (hideSingleCheckBox != null) {
            // The saved state is applied before the listener is attached, so restoring it in
            // onCreate does not start a reload.
            hideSingleCheckBox.setChecked(hideSingleMarkers);
            hideSingleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // While a marker task is running the change is refused with a wait snackbar,
                    // and hideSingleMarkers keeps its old value.
                    if (markerTask != null) {
                        AppUtil.showSnackbar(MainActivity_Map_Dengue.this,
                                getString(R.string.please_wait),
                                findViewById(R.id.rel_all));
                        return;
                    }
                    if (hideSingleMarkers != isChecked) {
                        showProgress();

                        if (isChecked) {
                            hideSingleMarkers = true;
                            // Saved as 1 or 0 under the key that loadHideSetting reads back when
                            // the activity is next created.
                            AppUtil.saveIntSetting(
                                    MainActivity_Map_Dengue.this,
                                    "hide_count_less_1_marker", 1);
                        } else {
                            hideSingleMarkers = false;
                            AppUtil.saveIntSetting( MainActivity_Map_Dengue.this,
                                    "hide_count_less_1_marker", 0);
                        }
                        needsReload = true;
                        reloadMarkers();
                    }
                }
            });
        }
        // The filters start disabled and are enabled once a marker run or cancelTasks finishes.
        setButtonsEnabled(false);
    }

    /**
     * 隱藏進度條
     */
    private void hideProgress() {
        // Switching off indeterminate mode together with GONE reverses both things showProgress
        // sets.
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 清空地圖上所有的記號
     */
    synchronized private void clearMarkers() {
        // Removes everything drawn on the map and drops both marker records. Info window clicks
        // and updateView treat null records as "no markers", and updateView then reloads.
        if (googleMap != null) {
            googleMap.clear();
        }

        if (hm_map_markerid != null) {
            hm_map_markerid.clear();
            hm_map_markerid = null;
        }
        if (markerList != null) {
            markerList.clear();
            markerList = null;
        }
        //標記下次顯示地圖需要重跑 show marker
        needsReload = true;
    }

    /**
     * 停止解析json task / add marker task / detailDialog
     */
    synchronized private void cancelTasks() {
        // Also used as the normal end of a marker run. Setting markerTask to null here is what
        // lets the next reloadMarkers or checkbox change go ahead.
        if (DataCache.jsonProcessTask != null) {
            if (!DataCache.jsonProcessTask.isCancelled()) {
                DataCache.jsonProcessTask.cancel(true);
            }
            DataCache.jsonProcessTask = null;
        }

        if (markerTask != null) {
            if (!markerTask.isCancelled()) {
                markerTask.cancel(true);
            }

            markerTask = null;
        }

        //關閉地點內容對話框
        if (detailDialog != null) {
            detailDialog.dismiss();
            detailDialog = null;
        }

        //標記需要重跑
        needsReload = true;
        // Marks that no update dialog is pending and re-enables the filters, whether work was
        // cancelled or simply finished.
        updateDialogShowing = false;
        setButtonsEnabled(true);
    }

    /**
     * 執行 解析dengue fever json資料
     */
    private void startJsonParse() {
        //檢查是否有 jsonProcessTask 或  dataUpdateTask 執行中
        if (DataCache.jsonProcessTask == null && DataCache.dataUpdateTask == null) {
            // A parse starts only when neither a parse nor a data update is active; otherwise the
            // user is asked to wait.
            DataCache.jsonProcessTask = new IncidenceTask(MainActivity_Map_Dengue.this, handler);
            DataCache.jsonProcessTask.execute();
        } else {
            AppUtil.showSnackbar(this,
                    getString(R.string.please_wait),
                    findViewById(R.id.rel_all));
            Log.d("TaiwanDengueFever", "bypass! parse_json_data_and_refresh()...");
        }
    }

    /**
     * 啟用位置並顯示我的位置
     */
    private boolean enableMyLocation() {
        if (googleMap == null) {
            return false;
        }
        // Frames the map on the named "taiwan" region before any location fix is used.
        MapHelper.showRegion(googleMap, "taiwan", true);

        //當我的位置鈕被點選時
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning false leaves the tap to the map's default my-location handling. With a
                // stored fix the camera moves to it at zoom 17 and the default is skipped.
                if (App.lastLocation == null) {
                    return false;
                } else {
                    MapHelper.moveCamera(googleMap,
                            App.lastLocation.getLatitude(),
                            App.lastLocation.getLongitude(),
                            17, true);
                }
                return true;
            }
        });

        //顯示或隱藏訊息
        updateView();
        return true;
    }

    /**
     * 載入 過濾單一案例以下的marker 設定
     */
    private void loadHideSetting() {
        //取得設定
        int b_hide_single_marker = AppUtil.loadIntSetting(this,
                "hide_count_less_1_marker", 0);
        //套用設定
        if (b_hide_single_marker == 1) {
            // Any stored value other than 1 turns the filter off, including the default 0 when
            // nothing was saved.
            hideSingleMarkers = true;
        } else {
            hideSingleMarkers = false;
        }
    }

    /**
     * 點選 map marker icon show place dialog.
     */
    private void setInfoWindowListener() {
        // The listener can only be attached once onMapReady has stored the map; after each marker
        // run it is attached again on the same map.
        if (googleMap == null) {
            return;
        }
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                // Taps are ignored while markers are being rebuilt, because clearMarkers sets both
                // records to null.
                if (googleMap == null || hm_map_markerid == null ||
                        hm_map_markerid.size() <= 0 || markerList == null
                        || markerList.size() <= 0) {
                    Log.e("TaiwanDengueFever", "no marker data.");
                    return;
                }
                // Keeps the info window open behind the detail dialog.
                marker.showInfoWindow();
                //show the message dialog
                showMarkerDetail(marker);
            }
        });
    }

    /**
     * 初始化 map fragment
     */
    private void initMapFragment() {
        //檢查map是否已被初始化...
        if (googleMap != null) {
            // googleMap is set only in onMapReady, so this guard applies only after the async map
            // load has finished.
            return;
        }

        //開始初始化地圖作業...
        //呼叫map fragment
        final SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        if (mapFragment == null) {
            AppUtil.showMessage(this, "error, map fragment is miss.");
            Log.e("TaiwanDengueFever", "error, map fragment is miss.");
            return;
        }
        //顯示map fragment
        getSupportFragmentManager().beginTransaction().show(mapFragment).commit();
        //初始化地圖
        mapFragment.getMapAsync(this);
        //開始定位
        App.startLocationUpdates(this, this, googleMap, -1);
    }

    /**
     * 顯示進度條
     */
    private void showProgress() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新顯示為地圖模式或清單模式
     */
    private void updateView() {
        // Does nothing until both the map fragment and the list container exist in the layout.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_map);
        if (mapFragment == null) {
            return;
        }

        FrameLayout fl = findViewById(R.id.flContent);
        if (fl == null) {
            return;
        }
        //清單模式
        if (viewMode == 0) {
            try {
                //隱藏地圖模式
                if (mapFragment != null) {
                    getSupportFragmentManager().beginTransaction().hide(mapFragment).commit();
                }

                //開始顯示清單模式
                Class<?> fragmentClass = DengueListFragment.class;
                // A new DengueListFragment is created on every switch to list mode and replaces
                // whatever flContent held.
                Fragment fragment = (Fragment) (fragmentClass.newInstance());
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TaiwanDengueFever", "error: " + e.getLocalizedMessage());
            }
            fl.setVisibility(View.VISIBLE);
        }
        //地圖模式
        else {
            try {
                fl.setVisibility(View.GONE);

                //顯示地圖
                if (mapFragment != null) {
                    getSupportFragmentManager().beginTransaction().show(mapFragment).commit();
                }
                //準備顯示marker
                //checking json data... getJobj()
                if (DataCache.getRecords() == null) {
                    // With no records yet, an update starts only when no update, parse or marker
                    // task is running, the progress bar is hidden and no update dialog is pending.
                    // This keeps repeated calls from starting duplicates.
                    Log.d("TaiwanDengueFever", "getJobj() == null");

                    if (DataCache.dataUpdateTask != null) {
                        Log.d("TaiwanDengueFever", "bypass. 1 task_do_data_update != null");
                        return;
                    }
                    //json解析工作, 只允許單獨執行task
                    if (DataCache.jsonProcessTask != null) {
                        Log.d("TaiwanDengueFever", "bypass. 2 task_process_json_dengue_data != null");
                        return;
                    }
                    if (markerTask != null) {
                        Log.d("TaiwanDengueFever", "bypass. 3 task_add_marker != null ");
                        return;
                    }
                    if (progressBar != null && progressBar.isShown()) {
                        Log.d("TaiwanDengueFever", "bypass. 4 progressBar1 is show.");
                        return;
                    }
                    if (updateDialogShowing) {
                        Log.d("TaiwanDengueFever", "bypass. 5 b_is_update_dialog_is_show");
                        return;
                    }

                    //開始執行更新資料
                    updateDialogShowing = DataCache.tryStartUpdate(this, handler, true);
                    return;
                }

                //尚無 marker 資料時重新標記
                if (hm_map_markerid == null || markerList == null) {
                    // Records exist but no markers have been built, for example after
                    // clearMarkers, so a marker run is started instead of just showing markers.
                    reloadMarkers();
                    return;
                }
                //地圖載入顯示
                MapHelper.showMarkers(googleMap, markerList, true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 點選地圖內的大頭針, 顯示該地點的資訊 pop up message.
     */
    public void showPlaceDialog(String fname,
                                String fmessage,
                                String raddr,
                                double dlatitude,
                                double dlongitude) {
        //關閉原有 dialog
        if (detailDialog != null) {
            // Only one detail dialog is kept; a dialog that is still open is closed before the new
            // one is built.
            if (detailDialog.isShowing()) {
                detailDialog.dismiss();
            }
            detailDialog = null;
        }
        //開始顯示...
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.activity_place_detail_old, null);
        dialogBuilder.setView(dialogView);
        Button btn_goto_googlemap = dialogView.findViewById(R.id.btn_goto_googlemap);
        Button btn_goto_streetview = dialogView.findViewById(R.id.btn_goto_streetview);

        // 判斷是否有經緯座標的值
        if (dlatitude != 0.0 && dlongitude != 0.0) {
            // A latitude and longitude of exactly 0.0 are treated as "no coordinates", and both
            // map buttons are hidden.
            MapHelper.setupMapButtons(this, btn_goto_googlemap, btn_goto_streetview,
                    raddr, dlatitude, dlongitude);
        } else {
            btn_goto_googlemap.setVisibility(View.GONE);
            btn_goto_streetview.setVisibility(View.GONE);
        }

        //標題文字
        dialogBuilder.setTitle(fname);

        //內文
        TextView tv_name = dialogView.findViewById(R.id.tv_name);
        if (fmessage != null && !fmessage.isEmpty()) {
            tv_name.setText(fmessage);
            tv_name.setVisibility(View.VISIBLE);
        } else {
            tv_name.setVisibility(View.GONE);
        }

        //點選確定
        dialogBuilder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Clears the reference so cancelTasks does not dismiss a dialog that is already
                // closed.
                detailDialog = null;
            }
        });

        //呼叫AlertDialog
        dialogBuilder.setCancelable(true);
        // The dialog is kept in detailDialog so that cancelTasks and the next showPlaceDialog call
        // can close it.
        detailDialog = dialogBuilder.create();
        detailDialog.setCancelable(true);
        detailDialog.show();
    }

    /**
     * 處理訊息
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after finish() are dropped so that views and the map are not
            // touched.
            if (MainActivity_Map_Dengue.this == null || MainActivity_Map_Dengue.this.isFinishing()) {
                Log.e("TaiwanDengueFever", "bypass because this activity was finished.");
                return;
            }

            switch (msg.what) {
                //疫情資料 HashMap 已就緒
                case 7340083:
                    // obj holds the grouped map made by the parse; a message without one is
                    // ignored.
                    if (msg.obj == null) {
                        return;
                    }

                    //檢查HashMap資料
                    HashMap<String, Map<String, ?>> hashmap_data
                            = (HashMap<String, Map<String, ?>>) msg.obj;
                    // arg2 selects the cache slot. Only slot 0 takes arg1 as the case total and
                    // redraws markers. Slot 1 keeps arg1 as DataCache.listTotal. Any other slot
                    // value only reports an error.
                    if (msg.arg2 == 0) {
                        // Each slot's old cache is cleared before its new map is stored.
                        DataCache.clearCaches(0);
                        DataCache.setCaseTotal(msg.arg1);
                        DataCache.setTypeCache0(hashmap_data);

                        needsReload = true;
                        reloadMarkers();
                    } else if (msg.arg2 == 1) {
                        DataCache.clearCaches(1);
                        DataCache.setTypeCache1(hashmap_data);
                        DataCache.listTotal = msg.arg1;
                    } else if (msg.arg2 == 3) {
                        DataCache.clearCaches(3);
                        DataCache.setTypeCache3(hashmap_data);
                    } else if (msg.arg2 == 4) {
                        DataCache.clearCaches(4);
                        DataCache.setTypeCache4(hashmap_data);
                    } else if (msg.arg2 == 5) {
                        DataCache.clearCaches(5);
                        DataCache.setTypeCache5(hashmap_data);
                    } else {
                        AppUtil.showToast(MainActivity_Map_Dengue.this,
                                "error at process MSG_hashmap_dengue_is_ready...");
                        Log.e("TaiwanDengueFever", "error at process MSG_hashmap_dengue_is_ready...");
                    }
                    break;
                //標記記號目前順序
                case 7340293:
                    // Marker messages before the map exists are dropped. The bundle carries title,
                    // snippet, lat, longi, color, and either hm_key or jobj_pos.
                    if (googleMap == null) {
                        return;
                    }
                    Bundle marker_bundle;
                    if (msg.obj != null) {
                        marker_bundle = (Bundle) msg.obj;
                        String ftitle = marker_bundle.getString("title", "");
                        String fsnippet = marker_bundle.getString("snippet", "");
                        double dlatitude = marker_bundle.getDouble("lat", 0.0);
                        double dlongitude = marker_bundle.getDouble("longi", 0.0);
                        String fcolor = marker_bundle.getString("color", "");
                        // The colour is chosen by the first matching substring, checked in the
                        // order VIOLET, RED, ORANGE, YELLOW, CYAN. For example "DARK_RED" gives
                        // red, and an empty or unknown value gives green.
                        BitmapDescriptor pin_icon =
                                BitmapDescriptorFactory.defaultMarker(
                                        (fcolor.contains("VIOLET")) ? BitmapDescriptorFactory.HUE_VIOLET
                                                : (fcolor.contains("RED")) ? BitmapDescriptorFactory.HUE_RED
                                                : (fcolor.contains("ORANGE")) ? BitmapDescriptorFactory.HUE_ORANGE
                                                : (fcolor.contains("YELLOW")) ? BitmapDescriptorFactory.HUE_YELLOW
                                                : (fcolor.contains("CYAN")) ? BitmapDescriptorFactory.HUE_CYAN
                                                : BitmapDescriptorFactory.HUE_GREEN);

                        //標記記號
                        Marker marker = googleMap.addMarker(new MarkerOptions()
                                .title(ftitle)
                                .position(new LatLng(dlatitude, dlongitude))
                                .snippet(fsnippet)
                                .icon(pin_icon));

                        // Created lazily, so the first marker of a new run starts fresh records
                        // after clearMarkers has set them to null.
                        if (markerList == null) {
                            markerList = new ArrayList<Marker>();
                        }
                        if (hm_map_markerid == null) {
                            hm_map_markerid = new HashMap<String, String>();
                        }
                        //hm_map_markerid 註冊記號馬克
                        String hm_key_str = marker_bundle.getString("hm_key", "");
                        // Raw-mode markers carry a record index in jobj_pos instead of hm_key;
                        // showMarkerDetail parses it back from the stored string. With an
                        // out-of-range index the marker stays on the map but is left out of
                        // markerList, so tapping it opens no dialog.
                        if (hm_key_str == null || hm_key_str.isEmpty()) {
                            int jobj_position = marker_bundle.getInt("jobj_pos", -1);
                            if (0 <= jobj_position &&
                                    jobj_position < DataCache.getRecords().size()) {
                                hm_map_markerid.put(marker.getId(), "" + jobj_position);
                            } else {
                                break;
                            }
                        } else {
                            hm_map_markerid.put(marker.getId(), hm_key_str);
                        }
                        markerList.add(marker);
                    }
                    break;
                //處理map 顯示
                case 7340294:
                    // Marks the end of a marker run. It shows the markers, clears the task,
                    // attaches the info window listener and updates the title, then falls through
                    // to hide the progress bar.
                    if (markerList != null && markerList.size() > 0) {
                        MapHelper.showMarkers(googleMap, markerList, true);
                    }
                    //停止工作
                    cancelTasks();
                    //註冊 infoWindow
                    setInfoWindowListener();
                    //更新 title
                    updateTitle();
                    //接著隱藏進度條
                //隱藏 進度條
                case 9437238:
                    hideProgress();
                    break;
                //更新總案例數
                case 7340545:
                    // Negative totals are ignored and leave the previous text in place.
                    if (msg.arg1 >= 0) {
                        updateTotalCount(msg.arg1);
                    }
                    break;
                //資料更新完成
                case 7340049:
                    // The update has finished, so its task reference and the dialog flag are
                    // cleared before the new data is parsed.
                    DataCache.dataUpdateTask = null;
                    updateDialogShowing = false;
                    //開始解析 json資料
                    startJsonParse();
                    break;
                //顯示 進度條
                case 9437237:
                    showProgress();
                    break;
                //錯誤訊息
                case 152043537:
                    // The progress bar is hidden even when the message carries no text to show.
                    hideProgress();
                    if (msg.obj != null) {
                        String error = (String) msg.obj;
                        AppUtil.showToast(MainActivity_Map_Dengue.this, error);
                    }
                    break;
                //啟用/停用過濾按鈕
                case 7340050:
                    // Only arg1 == 1 enables the filters; any other value disables them.
                    if (msg.arg1 == 1) {
                        setButtonsEnabled(true);
                    } else {
                        setButtonsEnabled(false);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The Activity's default back handling is replaced by the two-press exit.
        handleBack();
    }

    /**
     * 啟動
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //---------------------------
        //初始化
        super.onCreate(savedInstanceState);
        // Order matters: views first, then the map request, then the saved single-case setting
        // before bindButtons, which copies that setting into the checkbox.
        setContentView(R.layout.activity_main_map_list);
        //---------------------------
        //進度條
        progressBar = findViewById(R.id.progressBar1);
        //底部導覽列
        bottomNav = findViewById(R.id.navigation);
        if (bottomNav != null) {
            // viewMode is static, so the list tab is selected again on recreation. This happens
            // before the listener is attached, so lastNavItemId stays -1 and no switch runs twice.
            if (viewMode == 0) {
                bottomNav.setSelectedItemId(R.id.navigation_list);
            }
            //底部導覽列功能
            bottomNav.setOnNavigationItemSelectedListener(navListener);
        }
        //---------------------------
        //map fragment顯示, 開始init map fragment
        initMapFragment();
        //恢復 "過濾單一案例顯示" 設定
        loadHideSetting();
        //註冊按鈕
        bindButtons();
        //---------------------------
        //顯示或隱藏訊息
        updateView();
        // Sets up the banner ad after the main views are in place.
        AdManager.setupBannerAd(this, false, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates mapmenu, whose items are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.mapmenu, menu);
        return true;
    }

    /**
     * 在目前的activity還沒被終止
     */
    @Override
    public void onDestroy() {
        // Stops tasks, closes the dialog and ends location updates before dropping the marker
        // records.
        super.onDestroy();
        //停止各工作
        cancelTasks();
        // onStop leaves the updates running until a fix has come, so they end here at the latest.
        App.stopLocationUpdates(this, true);
        //map hashmap
        if (hm_map_markerid != null) {
            hm_map_markerid.clear();
            hm_map_markerid = null;
        }
        if (markerList != null) {
            markerList.clear();
            markerList = null;
        }
    }

    /**
     * 位置改變
     */
    @Override
    public void onLocationChanged(Location location) {
        // All location handling is in the synchronized updateLocation.
        updateLocation(location);
    }

    /**
     * 初始化 地圖 google map
     */
    @Override
    public void onMapReady(GoogleMap gMap) {
        //---------------------------
        //檢查目前map是否已被初始化
        if (gMap == null) {
            Log.e("TaiwanDengueFever", "error! map==null.");
            AppUtil.showMessage(this, "error! map==null.");
            return;
        }
        // Stored before setup, because enableMyLocation, setInfoWindowListener and updateLocation
        // all need a non-null map.
        googleMap = gMap;

        // The map is configured first, then enableMyLocation frames the region and refreshes the
        // view.
        App.setupMap(this, googleMap, false,
                true, false, true);

        //更新自身位置並顯示我的位置
        enableMyLocation();
    }

    /**
     * 點選選單
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back, home and menu_home all stop work and close this screen.
        switch (item.getItemId()) {
            case R.id.action_back:
            case android.R.id.home:
            case R.id.menu_home:
                //停止各工作
                cancelTasks();
                //關閉原有Activity
                finish();
                break;
            case R.id.action_setting:
                //Application Preferences
                Intent intent = new Intent();
                intent.setClass(this, PreferencesFromXml.class);
                // Starts the preferences screen with FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            //重新下載本日疾病資料
            case R.id.menu_update:

                //執行資料更新
                if (DataCache.dataUpdateTask == null &&
                        DataCache.jsonProcessTask == null &&
                        markerTask == null) {
                    // Runs only when no update, parse or marker task is active. Here the return
                    // value is not stored in updateDialogShowing, unlike in updateView.
                    DataCache.tryStartUpdate(this, handler, true);
                } else {
                    AppUtil.showSnackbar(this,
                            getString(R.string.please_wait),
                            findViewById(R.id.rel_all));
                    return true;
                }
                break;
        }
        // Also reached after finish() or the settings launch, so the superclass sees every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * 使用者回覆定位權限要求
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only results for this request code are handled; others are ignored.
        if (requestCode == 2457) {
            if (permissions.length >= 1) {
                // Only the first result is read, and only when at least one permission was
                // reported.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    App.startLocationUpdates(this, this, googleMap, -1);
                    // Enable the my location button.
                    enableMyLocation();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    AppUtil.showToast(this,"GPS Permission was denied!");
                }
            }
        }
    }

    /**
     * 恢復App, 更新上方 titles
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The title is rebuilt on every resume so it shows the current marker count and filter
        // state.
        updateTitle();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Updates are stopped here only once a fix exists. Without one they keep running until a
        // fix arrives or onDestroy stops them.
        if (App.lastLocation != null) {
            App.stopLocationUpdates(this, true);
        }
    }
}
