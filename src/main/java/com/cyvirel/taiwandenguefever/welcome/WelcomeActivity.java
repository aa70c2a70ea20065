/*
 * Home screen. It wires each button to open one of the list or map screens, sets up the banner ad,
 * inflates the menu, and starts the app update check when the chart fragment reports that it has
 * started. The updateTask field limits the check to one run for each activity instance, so a
 * recreated activity checks again.
 */
package com.cyvirel.taiwandenguefever.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvirel.taiwandenguefever.R;
import com.cyvirel.taiwandenguefever.list.Main_List_byDate;
import com.cyvirel.taiwandenguefever.list.Main_List_byLocation;
import com.cyvirel.taiwandenguefever.map.MapMain_Hospital;
import com.cyvirel.taiwandenguefever.map.MapMain_Hospital_NS1;
import com.cyvirel.taiwandenguefever.map_list.MainActivity_Map_Dengue;
import com.cyvirel.taiwandenguefever.util.AdManager;
import com.cyvirel.taiwandenguefever.util.AppUpdateTask;

/**
 * 首頁: 病例圖表 (Fragment_Main_List_byChart) 與各畫面的入口. The chart fragment handles the
 * settings item of this screen's menu.
 */
public class WelcomeActivity extends AppCompatActivity {

    //圖表 fragment 實作
    public interface OnDataReadyListener {
        void onDataReady(int type);
    }

    /**
     * Stays null until the first onFragmentStarted and is never reset, so a restarted fragment
     * does not start a second check.
     */
    private AppUpdateTask updateTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        openOnClick(R.id.btn_map, MainActivity_Map_Dengue.class);
        openOnClick(R.id.btn_list_date, Main_List_byDate.class);
        openOnClick(R.id.btn_list_location, Main_List_byLocation.class);
        openOnClick(R.id.btn_hospital, MapMain_Hospital.class);
        openOnClick(R.id.btn_ns1, MapMain_Hospital_NS1.class);
        // As AdsAndNewsTest shows, false requests no interstitial and true shows the banner only
        // on Wi-Fi.
        AdManager.setupBannerAd(this, false, true);
    }

    /**
     * screen is final so the anonymous listener can capture it, and each click starts a new
     * instance of that screen.
     */
    private void openOnClick(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, screen));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_welcome, menu);
        return true;
    }

    /**
     * Called when the chart has started: the app update check runs once for this screen.
     */
    public void onFragmentStarted() {
        // The field is set before execute, so a call that arrives while the check is running does
        // not start another one.
        if (updateTask == null) {
            updateTask = new AppUpdateTask(this);
            updateTask.execute();
        }
    }
}
