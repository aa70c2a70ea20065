/*
 * Shows case counts as a drill-down list of up to three levels: counties, then the towns of the
 * chosen county, then the villages of the chosen town. refreshList rebuilds the rows from
 * RegionStatistics for the current level, county and town, installs a new LocationListAdapter and
 * wires item clicks that raise the level. goBack lowers the level and finishes the activity once
 * it drops below 0. When DataCache has no records, onCreate starts an update whose progress and
 * results arrive as messages on MessageHandler, which stores the data in DataCache and redraws the
 * list. The options menu and the action bar title follow the current level.
 */
package com.cyvirel.taiwandenguefever.list;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.cyvirel.taiwandenguefever.AppUtil;
import com.cyvirel.taiwandenguefever.DataCache;
import com.cyvirel.taiwandenguefever.PreferencesFromXml;
import com.cyvirel.taiwandenguefever.R;
import com.cyvirel.taiwandenguefever.data.IncidenceTask;
import com.cyvirel.taiwandenguefever.data.RegionStatistics;
import com.cyvirel.taiwandenguefever.util.AdManager;

import java.util.HashMap;
import java.util.Map;

public class Main_List_byLocation extends AppCompatActivity {

    /**
     * clear() empties the same map object the current adapter reads, because refreshList hands
     * that reference straight to the adapter.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != locationItems) {
            locationItems.clear();
            locationItems = null;
        }
    }

    /**
     * Removing every pending callback and message drops progress, alert and data messages that
     * were queued before the stop, so they are not handled later.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private ListView listView;
    private LocationListAdapter adapter;
    private ProgressDialog pd;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the activity.
     */
    private MessageHandler handler = new MessageHandler();
    private int level = 0; // 0=縣市, 1=鄉鎮, 2=村里
    /**
     * Chosen county name; refreshList needs it non-empty at levels 1 and 2, and returning to level
     * 0 clears it.
     */
    private String county = "";
    /**
     * Chosen town name; refreshList needs it non-empty at level 2.
     */
    private String town = "";

    /**
     * Map from the last successful refreshList; the click listener also reads it to turn a clicked
     * position into a row.
     */
    private HashMap<Integer, HashMap<String, String>> locationItems;

    /**
     * Style resource id handed to each new adapter; it stays -1 until the text-size item is first
     * used, so the layout's style applies until then.
     */
    private int textSize = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_list);

        // With no cached records, an update is started on this handler and the list first appears
        // when a type 0 data message arrives at level 0; otherwise the list is built at once from
        // the cache.
        if (DataCache.getRecords() == null) {
            DataCache.tryStartUpdate(this, handler, false);
        } else {
            refreshList();
        }

        AdManager.setupBannerAd(this, false, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_list, menu);
        updateMenuVisibility(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the superclass call, so its return value is what is
        // reported.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.action_back:
                goBack();
                break;
            case R.id.action_exit:
                Main_List_byLocation.this.finish();
                break;
            case R.id.action_setting:
                Intent i = new Intent();
                i.setClass(Main_List_byLocation.this, PreferencesFromXml.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Main_List_byLocation.this.startActivity(i);
                break;
            case R.id.menu_change_textsize:
                // Starting from -1, the first press gives Medium, then Small, Large, and Medium
                // again.
                synchronized (Main_List_byLocation.this) {
                    // Cycle text size: Medium -> Small -> Large -> Medium
                    if (textSize <= 0 || textSize == android.R.style.TextAppearance_Large) {
                        textSize = android.R.style.TextAppearance_Medium;
                    } else if (textSize == android.R.style.TextAppearance_Medium) {
                        textSize = android.R.style.TextAppearance_Small;
                    } else if (textSize == android.R.style.TextAppearance_Small) {
                        textSize = android.R.style.TextAppearance_Large;
                    }

                    // The new size takes effect only through a fresh adapter, and the adapter
                    // applies it only from level 1 up, which matches the levels where this item is
                    // visible.
                    refreshList();
                }
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuVisibility(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * At level 0 only exit is shown; from level 1 up, back and text size are shown and exit is
     * hidden. It runs on both menu creation and menu preparation, so each invalidateOptionsMenu
     * re-applies it.
     */
    private void updateMenuVisibility(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.action_back);
        if (level == 0) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }

        item = menu.findItem(R.id.action_exit);
        if (level >= 1) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }

        item = menu.findItem(R.id.menu_change_textsize);
        if (level >= 1) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Going back from level 2 to 1 keeps county and town and shows the towns of the county. From 1
     * to 0 both names are cleared. From 0 the level becomes -1 and the activity finishes without a
     * refresh.
     */
    private void goBack() {
        level--;
        if (level <= 0) {
            // default: Level 0
            if (level <= -1) {
                Main_List_byLocation.this.finish();
                return;
            }
            county = "";
            town = "";
        }
        refreshList();
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns early without changing the list when a required name is empty, when the level is
     * outside 0 to 2, or when the statistics come back null; in each case the previous adapter
     * stays in place.
     */
    private void refreshList() {
        listView = findViewById(R.id.listview);

        RegionStatistics regionStatistics = new RegionStatistics(this);

        if (level == 0) {
            locationItems = regionStatistics.getCountyCounts(0);
            // Every title is prefixed with DataCache.listTotal, which the handler updates from
            // arg1 of data messages.
            setActionBarTitle(DataCache.listTotal + ":" + getString(R.string.str_people_count_infection_2), false);
        } else if (level == 1) {
            if (null == county || county.isEmpty()) {
                return;
            }
            locationItems = regionStatistics.getTownCounts(county);
            setActionBarTitle(DataCache.listTotal + ":" + county, true);
        } else if (level == 2) {
            if (null == county || county.isEmpty() || null == town || town.isEmpty()) {
                return;
            }
            locationItems = regionStatistics.getVillageCounts(county, town);
            setActionBarTitle(DataCache.listTotal + ":" + county + town, true);
        } else {
            return;
        }

        if (null == locationItems) {
            Log.e("TaiwanDengueFever", "error, alist==null.");
            return;
        }

        // A new adapter is built on every refresh with map buttons enabled; the adapter shows them
        // only from level 2 up, i.e. on village rows.
        adapter = new LocationListAdapter(Main_List_byLocation.this, locationItems, level, true, textSize);
        listView.setAdapter(adapter);
        // The listener reads level at click time; at level 2 a click does nothing, so villages are
        // the deepest level.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (level == 0) {
                    if (null == locationItems) {
                        return;
                    }
                    // Positions index locationItems exactly as the adapter does, so the clicked
                    // row and the drawn row are the same entry.
                    HashMap<String, String> result = locationItems.get(position);
                    if (null == result) {
                        return;
                    }
                    String str_county = result.get("data_county");

                    if (null == str_county || str_county.isEmpty()) {
                        return;
                    }
                    // The clicked county becomes the selection and town is reset, so the next
                    // refresh lists that county's towns.
                    level = 1;
                    county = str_county;
                    town = "";
                    Log.d("TaiwanDengueFever", "goto next level.");
                    refreshList();
                    if (adapter == null) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                } else if (level == 1) {
                    if (null == locationItems) {
                        return;
                    }
                    HashMap<String, String> result = locationItems.get(position);
                    if (null == result) {
                        return;
                    }
                    String str_county = result.get("data_county");
                    String str_town = result.get("data_town");
                    if (null == str_county || str_county.isEmpty() || null == str_town || str_town.isEmpty()) {
                        return;
                    }
                    level = 2;
                    county = str_county;
                    town = str_town;
                    Log.d("TaiwanDengueFever", "goto next level.");
                    refreshList();
                    if (adapter == null) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Refreshes the back, exit and text-size items for the new level.
        invalidateOptionsMenu();
    }

    @SuppressWarnings("deprecation")
    private class MessageHandler extends Handler {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (Main_List_byLocation.this.isFinishing()) {
                Log.e("TaiwanDengueFever", "bypass because this activity was finished.");
                return;
            }

            switch (msg.what) {
                case 152043537: // show alert message
                    if (null != msg.obj) {

                        String str = (String) msg.obj;

                        AppUtil.showMessage(Main_List_byLocation.this, str);
                    }
                    break;

                case 9437237: // show progress dialog
                    showProgress();
                    break;

                case 9437238: // dismiss progress dialog
                    dismissProgress();
                    break;

                // Only level 0 stores incoming data, so updates that arrive while a county or town
                // is shown are not cached. Types 0 and 1 also take listTotal from arg1, which
                // prefixes every title. Only type 0 rebuilds the visible list.
                case 7340083: // cached data updated
                    if (null == msg.obj) {
                        break;
                    }

                    if (level == 0) {
                        if (msg.arg2 == 0) { // data type = 0
                            // Each data type clears its own cache slot before the new map is
                            // stored in that slot.
                            DataCache.clearCaches(0);
                            DataCache.setTypeCache0((HashMap<String, Map<String, ?>>) msg.obj);
                            DataCache.listTotal = msg.arg1;
                            refreshList();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (msg.arg2 == 1) { // data type = 1
                            DataCache.clearCaches(1);
                            DataCache.setTypeCache1((HashMap<String, Map<String, ?>>) msg.obj);
                            DataCache.listTotal = msg.arg1;
                        } else if (msg.arg2 == 3) { // data type = 3
                            DataCache.clearCaches(3);
                            DataCache.setTypeCache3((HashMap<String, Map<String, ?>>) msg.obj);
                        } else if (msg.arg2 == 4) { // data type = 4
                            DataCache.clearCaches(4);
                            DataCache.setTypeCache4((HashMap<String, Map<String, ?>>) msg.obj);
                        } else if (msg.arg2 == 5) { // data type = 5
                            DataCache.clearCaches(5);
                            DataCache.setTypeCache5((HashMap<String, Map<String, ?>>) msg.obj);
                        } else {
                            Log.e("TaiwanDengueFever", "error!");
                        }
                    }
                    break;

                case 7340049: // JSON data status: start processing task
                    // The update task reference is dropped, and an IncidenceTask is started only
                    // when DataCache holds none. The task is given this handler, so its results
                    // come back here.
                    DataCache.dataUpdateTask = null;
                    if (null == DataCache.jsonProcessTask) {
                        DataCache.jsonProcessTask = new IncidenceTask(Main_List_byLocation.this, handler);
                        DataCache.jsonProcessTask.execute();
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Any earlier dialog is closed first, so at most one is referenced. The dialog cannot be
     * cancelled by the user and goes away only through dismissProgress.
     */
    private void showProgress() {
        dismissProgress(); // close old one

        pd = new ProgressDialog(Main_List_byLocation.this);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.please_wait));
        pd.show();
    }

    /**
     * Clearing pd makes repeated calls no-ops.
     */
    private void dismissProgress() {
        if (null != pd) {
            pd.cancel();
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * The up arrow is shown only when enableUpNavigation is set, as it is for levels 1 and 2;
     * pressing it arrives as android.R.id.home and goes through goBack.
     */
    public void setActionBarTitle(String title, boolean enableUpNavigation) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        if (enableUpNavigation) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        actionBar.setTitle(title);
        invalidateOptionsMenu();
    }

}
