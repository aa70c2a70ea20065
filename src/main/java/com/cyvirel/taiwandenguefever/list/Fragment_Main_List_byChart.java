/*
 * Shows case statistics as a pie of per-county shares or as bars of per-month shares, each taken
 * as a percentage of the cached case total. onCreateView binds the views and either starts a data
 * update with the inner handler or, when records exist, draws a placeholder and loads. Buttons set
 * the shared mode and periodDays fields and call loadData. loadData fetches an index-keyed map
 * from RegionStatistics into cachedData, and refreshChart draws it and sets the title. Handler
 * messages toggle progress, chain the update into an IncidenceTask, and on data-ready store
 * results in DataCache and reload.
 */
package com.cyvirel.taiwandenguefever.list;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cyvirel.taiwandenguefever.AppUtil;
import com.cyvirel.taiwandenguefever.DataCache;
import com.cyvirel.taiwandenguefever.PreferencesFromXml;
import com.cyvirel.taiwandenguefever.R;
import com.cyvirel.taiwandenguefever.data.IncidenceTask;
import com.cyvirel.taiwandenguefever.data.RegionStatistics;
import com.cyvirel.taiwandenguefever.welcome.WelcomeActivity;

import im.dacer.androidcharts.BarView;
import im.dacer.androidcharts.PieHelper;
import im.dacer.androidcharts.PieView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Fragment_Main_List_byChart extends Fragment implements WelcomeActivity.OnDataReadyListener {
    private Button countyButton;
    private Button dateButton;
    private Button allButton;
    private Button day7Button;
    private Button month1Button;
    private Button month3Button;
    private Button month6Button;
    private TextView titleView;
    private ScrollView scrollView;
    /**
     * Built with the fragment, so it uses the Looper of the constructing thread. It is passed to
     * DataCache.tryStartUpdate and IncidenceTask, and their messages come back through
     * handleMessage below.
     */
    private ChartMessageHandler handler = new ChartMessageHandler();

    /**
     * Any value other than 0 or 1 makes loadData return without fetching anything.
     */
    private int mode = 0; // 0: county, 1: date
    /**
     * Counts days for 7 but months for 1, 3 and 6, which follows the title strings chosen in
     * showCaseCount. 0 means the whole period since the update date.
     */
    private int periodDays = 0;

    /**
     * Keys run from 0 upward in display order. Each value maps data_value and data_county or
     * date_year and date_month. refreshChart walks the keys from 0 to size minus one.
     */
    private HashMap<Integer, HashMap<String, String>> cachedData;

    private HorizontalScrollView horizontalScrollView;
    private PieView pieView;
    private BarView barView;


    private ProgressDialog progressDialog;

    /**
     * Returns quietly before onCreateView has set titleView. The first line depends on periodDays
     * and the second on count. A non-empty subText adds a third line in parentheses. For example,
     * periodDays 3, count 12 and an empty subText give two lines, the three-month phrase and then
     * the count with the case word.
     */
    private void showCaseCount(int count, String subText) {
        if (titleView == null)
            return;
        String text = "";
        if (periodDays == 7)
            text += getString(R.string.str_people_count_from_last_7day);
        else if (periodDays == 1)
            text += getString(R.string.str_people_count_from_last_1month);
        else if (periodDays == 3)
            text += getString(R.string.str_people_count_from_last_3month);
        else if (periodDays == 6)
            text += getString(R.string.str_people_count_from_last_6month);
        else
            text += getString(R.string.str_people_count_from_1_since_1) + " " + DataCache.updateDate + getString(R.string.str_people_count_from_1_since_2);
        text += "\n" + getString(R.string.str_people_count_from_2) + ": ";
        text += count + " " + getString(R.string.str_case);
        if (subText != null && !subText.isEmpty()) {
            text += "\n(" + subText + ")";
        }

        titleView.setText(text);
    }

    /**
     * Every listener changes mode or periodDays and then reloads. In date mode, loadData ignores
     * periodDays, so a period button there only changes the wording of the title.
     */
    private void bindButtons(@NonNull View rootView) {
        countyButton = rootView.findViewById(R.id.btn_byCounty);
        countyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // periodDays is left as it is, so the period chosen earlier carries over into
                // county mode.
                if (mode != 0) {
                    mode = 0;
                    loadData();
                }
            }
        });
        dateButton = rootView.findViewById(R.id.btn_byDate);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting the period makes the title use the since-update-date wording that
                // matches the unfiltered date query.
                periodDays = 0;
                mode = 1;
                loadData();
            }
        });
        allButton = rootView.findViewById(R.id.btn_byall);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the period resets and mode is kept. Unlike the period buttons, this one
                // reloads even when periodDays is already 0.
                periodDays = 0;
                loadData();
            }
        });

        day7Button = rootView.findViewById(R.id.btn_by7day);
        day7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing the period already in effect is skipped, so the same data is not
                // fetched and drawn again.
                if (periodDays == 7) {
                    Log.d("TaiwanDengueFever", "bypass");
                    return;
                }
                periodDays = 7;
                loadData();
            }
        });

        month1Button = rootView.findViewById(R.id.btn_by1);
        month1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (periodDays == 1) {
                    Log.d("TaiwanDengueFever", "bypass");
                    return;
                }
                periodDays = 1;
                loadData();
            }
        });

        month3Button = rootView.findViewById(R.id.btn_by3);
        month3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (periodDays == 3) {
                    Log.d("TaiwanDengueFever", "bypass");
                    return;
                }
                periodDays = 3;
                loadData();
            }
        });

        month6Button = rootView.findViewById(R.id.btn_by6);
        month6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (periodDays == 6) {
                    Log.d("TaiwanDengueFever", "bypass");
                    return;
                }
                periodDays = 6;
                loadData();
            }
        });

    }


    /**
     * Cancels and dismisses the dialog, then drops the reference so a second call does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * Clears the previous map before it is replaced. A null result leaves cachedData null and the
     * chart as last drawn. The early return for an unknown mode leaves an empty map behind.
     */
    private void loadData() {
        if (cachedData != null)
            cachedData.clear();
        RegionStatistics incidence = new RegionStatistics(getActivity());
        if (mode == 0) {
            cachedData = incidence.getCountyCounts(periodDays);
        } else if (mode == 1) {
            // The arguments are fixed, so the date chart always covers the same range whatever
            // periodDays holds.
            cachedData = incidence.getCountsByDate(-1, 0);
        } else {
            return;
        }
        if (cachedData != null)
            refreshChart();
    }

    private void showProgress() {
        // Removing any earlier dialog first keeps at most one on screen.
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable. Only the hide-progress message, another showProgress call or onDestroy
        // removes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
    }


    public void refreshChart() {
        if (cachedData == null)
            return;

        // The value from getCaseTotal is both the percentage denominator and the total shown in the
        // title. A negative value leaves the chart untouched.
        int totalCount = DataCache.getCaseTotal();
        int xCount;
        if (totalCount < 0)
            return;

        final ArrayList<Float> values = new ArrayList<>();
        // Returns at the first index missing from the map, before anything is drawn, so a gap in
        // the keys leaves the previous chart in place.
        for (int i = 0; i < cachedData.size(); i++) {
            HashMap<String, String> oneRecord = cachedData.get(i);
            if (oneRecord == null)
                return;

            // Parsing throws NumberFormatException on a null or non-numeric value. The division is
            // in float, so 25 of a total of 200 gives 12.5, and a total of zero gives an infinite
            // or NaN value instead of an exception.
            int val = Integer.parseInt(oneRecord.get("data_value"));
            values.add(((float)val/totalCount * 100));

        }

        float maxVal;
        StringBuilder allValueBuilder = new StringBuilder();
        // County mode shows the pie inside the vertical scroll view and hides the bar chart
        // together with its horizontal scroll view.
        if (mode == 0) {
            scrollView.setVisibility(View.VISIBLE);
            pieView.setVisibility(View.VISIBLE);
            horizontalScrollView.setVisibility(View.GONE);
            barView.setVisibility(View.GONE);
            ArrayList<PieHelper> data = new ArrayList<>();
            for (int i = 0; i < values.size(); i++)
                data.add(new PieHelper(values.get(i)));
            //basic pie chart
            pieView.setDate(data);
            // Replaces the listener on every refresh. The captured values list belongs to this
            // refresh and the map is read from the field, so a later reload swaps cachedData under
            // the listener.
            pieView.setOnPieClickListener(new PieView.OnPieClickListener() {
                @Override
                public void onPieClick(int i) {
                    // -1 is the index the handler treats as no slice, and the other checks keep
                    // the lookups from reaching null entries.
                    if (i != -1 && cachedData != null && cachedData.get(i) != null && values != null && values.get(i) != null) {
                        float per = values.get(i);
                        String text = "";
                        if (periodDays == 7)
                            text += getString(R.string.str_people_count_from_last_7day);
                        else if (periodDays == 1)
                            text += getString(R.string.str_people_count_from_last_1month);
                        else if (periodDays == 3)
                            text += getString(R.string.str_people_count_from_last_3month);
                        else if (periodDays == 6)
                            text += getString(R.string.str_people_count_from_last_6month);
                        else
                            text += getString(R.string.str_people_count_from_1_since_1) + " " + DataCache.updateDate + getString(R.string.str_people_count_from_1_since_2);

                        text += "\n";
                        text += "No" + (i + 1) + "." + cachedData.get(i).get("data_county") + ":" + cachedData.get(i).get("data_value") + " " + getString(R.string.str_case);
                        // Truncates the percentage to two decimals: 12.5678 times 100 is 1256.78,
                        // its floor is 1256, and 1256 divided by 100 gives 12.56.
                        text += " (" + Math.floor(per * 100) / 100 + "%)";

                        titleView.setText(text);

                    }
                }
            });
            // Passes -1, the same index the click handler treats as no slice.
            pieView.selectedPie(-1);

        } else if (mode == 1) {
            pieView.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            barView.setVisibility(View.VISIBLE);
            horizontalScrollView.setVisibility(View.VISIBLE);
            ArrayList<Integer> barValues = new ArrayList<>();
            // There are at least twelve bars. With 5 months of data, bars 6 to 12 are zeros, and
            // with 15 months there are 15 bars.
            xCount = 12;
            if (values.size() > xCount)
                xCount = values.size();
            maxVal = 0;
            for (int i = 0; i < xCount; i++) {
                float val = 0;
                if (i < values.size())
                    val = values.get(i);
                // Bars hold rounded percentages. The scale maximum is the largest unrounded
                // percentage rounded up, so no bar exceeds it and a value below one still gives 1.
                barValues.add(Math.round(val));
                if (val > maxVal)
                    maxVal = val;
            }

            // When every value is 0, the maximum passed to the chart is 0.
            barView.setDataList(barValues, (int) Math.ceil(maxVal));

            ArrayList<String> texts = new ArrayList<>();
            // The year is shown only when it differs from the previous label. With entries from
            // year A in months 11 and 12 and then year B in month 1, the labels are A11, 12 and
            // B1, with nothing between year and month.
            String lastYear = "";
            for (int i = 0; i < xCount; i++) {
                String text;
                // Padded bars past the end of the data get no label, so texts can be shorter than
                // barValues.
                if (cachedData.get(i) != null) {
                    String curYear = cachedData.get(i).get("date_year");
                    if (lastYear.equals(curYear))
                        text = cachedData.get(i).get("date_month");
                    else
                        text = curYear + cachedData.get(i).get("date_month");
                    // Collects label:value pairs, each followed by a comma and space, including
                    // the last. In county mode the builder stays empty, so the title then has no
                    // bracketed line.
                    allValueBuilder.append(text).append(":").append(cachedData.get(i).get("data_value")).append(", ");
                    texts.add(text);

                    lastYear = curYear;
                }
            }

            barView.setBottomTextList(texts);
        }
        // The total is read again here instead of reusing totalCount.
        showCaseCount(DataCache.getCaseTotal(), allValueBuilder.toString());
    }


    /**
     * Left empty; data arrives through the handler's data-ready message instead.
     */
    @Override
    public void onDataReady(int type) {

    }


    /**
     * Ignores type and switches to the pie layout with a single full red slice. loadData then
     * draws over it, and it stays on screen when loadData draws nothing.
     */
    public void showEmptyChart(int type) {
        scrollView.setVisibility(View.VISIBLE);
        pieView.setVisibility(View.VISIBLE);
        horizontalScrollView.setVisibility(View.GONE);
        barView.setVisibility(View.GONE);
        ArrayList<PieHelper> data = new ArrayList<>();
        data.add(new PieHelper(100, Color.RED));
        pieView.setDate(data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // action_setting reaches onOptionsItemSelected only when the fragment has a menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.fragment_main_list_chart_new, container, false);
        scrollView = rootView.findViewById(R.id.scrollView);
        horizontalScrollView = rootView.findViewById(R.id.horizontalScrollView);
        pieView = rootView.findViewById(R.id.pieview1);
        barView = rootView.findViewById(R.id.barview1);
        titleView = rootView.findViewById(R.id.tv_title);
        bindButtons(rootView);
        // With no records yet, the update is started and the handler's data-ready message later
        // calls loadData. Otherwise the placeholder is drawn and the data loaded at once.
        if (DataCache.getRecords() == null) {
            DataCache.tryStartUpdate(getActivity(), handler, false);
        } else {
            showEmptyChart(-1);
            loadData();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress dialog is not cancelable, so it is closed here with the fragment.
        dismissProgress();
        if (cachedData != null) {
            cachedData.clear();
            cachedData = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_setting) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PreferencesFromXml.class);
            // The settings activity is started in a new task, as the flag asks.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // The cast throws ClassCastException if any other activity hosts this fragment.
        super.onStart();
        ((WelcomeActivity) getActivity()).onFragmentStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops messages queued so far while the fragment is stopped. Messages sent later still
        // arrive and pass the activity check in handleMessage.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    private class ChartMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has gone or is finishing are logged and
            // dropped.
            if (getActivity() == null || getActivity().isFinishing()) {
                Log.e("TaiwanDengueFever", "bypass because this activity was finished.");
                return;
            }

            switch (msg.what) {
                case 9437237: // show_progress
                    showProgress();
                    break;
                case 9437238: // hide_progress
                    dismissProgress();
                    break;

                case 7340049:
                    // The update task is finished, so its reference is cleared. A new
                    // IncidenceTask starts only when none is running, and it reports back to this
                    // handler.
                    DataCache.dataUpdateTask = null;
                    if (DataCache.jsonProcessTask == null) {
                        DataCache.jsonProcessTask = new IncidenceTask(getActivity(), handler);
                        DataCache.jsonProcessTask.execute();
                    }
                    break;
                // arg2 selects the cache slot (0, 1, 3, 4 or 5) and arg1 is the case total stored
                // afterwards. Any other arg2 returns without refreshing, after jsonProcessTask has
                // already been cleared. A null obj changes nothing.
                case 7340083: // data ready
                    if (msg.obj != null) {
                        DataCache.jsonProcessTask = null;
                        int dataType = msg.arg2;
                        if (dataType == 0) {
                            DataCache.clearCaches(0);
                            DataCache.setTypeCache0((HashMap<String, Map<String, ?>>) msg.obj);
                        } else if (dataType == 1) {
                            DataCache.clearCaches(1);
                            DataCache.setTypeCache1((HashMap<String, Map<String, ?>>) msg.obj);
                        } else if (dataType == 3) {
                            DataCache.clearCaches(3);
                            DataCache.setTypeCache3((HashMap<String, Map<String, ?>>) msg.obj);
                        } else if (dataType == 4) {
                            DataCache.clearCaches(4);
                            DataCache.setTypeCache4((HashMap<String, Map<String, ?>>) msg.obj);
                        } else if (dataType == 5) {
                            DataCache.clearCaches(5);
                            DataCache.setTypeCache5((HashMap<String, Map<String, ?>>) msg.obj);
                        } else {
                            return;
                        }

                        // The total is stored only after a valid cache slot is filled.
                        // refreshChart divides by it, and a negative total stops drawing.
                        DataCache.setCaseTotal(msg.arg1);
                        showEmptyChart(-1);
                        loadData();
                    }
                    break;
                case 152043537: { // show message
                    // A null obj shows nothing. A non-null obj must be a String, or the cast
                    // throws ClassCastException.
                    if (msg.obj != null) {
                        String message = (String) msg.obj;
                        AppUtil.showMessage(getActivity(), message);
                    }
                }
                break;
                case 7340545: {
                    int count = msg.arg1;
                    // Negative counts are ignored. Passing null keeps the title free of a
                    // bracketed line.
                    if (count >= 0)
                        showCaseCount(count, null);
                }
                break;
                default:
                    // Unhandled message codes go to the base Handler.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

}
