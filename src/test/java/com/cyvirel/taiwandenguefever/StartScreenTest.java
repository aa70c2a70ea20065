/*
 * Drives WelcomeActivity and the screens it opens under Robolectric. start stores the test cases
 * through AppTestCase, builds the activity and drains the main looper. Each test then reads the
 * title text, taps or clicks views, and checks the intents the activity starts. Dates in the
 * expected texts come from daysAgo, so they follow the day the test runs.
 */
package com.cyvirel.taiwandenguefever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvirel.taiwandenguefever.list.Main_List_byDate;
import com.cyvirel.taiwandenguefever.list.Main_List_byLocation;
import com.cyvirel.taiwandenguefever.map.MapMain_Hospital;
import com.cyvirel.taiwandenguefever.map.MapMain_Hospital_NS1;
import com.cyvirel.taiwandenguefever.map_list.MainActivity_Map_Dengue;
import com.cyvirel.taiwandenguefever.util.AppUpdateTask;
import com.cyvirel.taiwandenguefever.welcome.WelcomeActivity;
import com.google.android.play.core.appupdate.AppUpdateManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start screen: its chart, the screens it opens, settings and the app update check. */
public class StartScreenTest extends AppTestCase {

    private WelcomeActivity start() {
        storeCases();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Drains the tasks posted during setup, so tests see the screen after loading.
        idle();
        return activity;
    }

    private static String title(WelcomeActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at the same instant and point make a tap. x and y are relative to the
        // view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void chartShowsCountySharesAndTotalsPerPeriod() {
        WelcomeActivity activity = start();
        assertEquals("自 " + daysAgo(2) + "起\n確定病例: 6 例", title(activity));

        // 台南市 and 高雄市 have 3 cases each: the first half of the pie, clockwise from the top
        View pie = activity.findViewById(R.id.pieview1);
        // Three quarters of the width at half the height lies due right of the centre, 90 degrees
        // clockwise from the top. That point is in the middle of 台南市's half of the pie.
        tap(pie, pie.getWidth() * 0.75f, pie.getHeight() / 2f);
        assertEquals("自 " + daysAgo(2) + "起\nNo1.台南市:3 例 (50.0%)", title(activity));

        activity.findViewById(R.id.btn_by7day).performClick();
        // Each period button sets its own heading and total: 2 cases for 7 days and 4 for three
        // months, against 6 in the default view.
        assertEquals("近7天\n確定病例: 2 例", title(activity));
        activity.findViewById(R.id.btn_by3).performClick();
        assertEquals("近3個月\n確定病例: 4 例", title(activity));
    }

    @Test
    public void byDateShowsTheMonthsAsBars() {
        WelcomeActivity activity = start();
        activity.findViewById(R.id.btn_byDate).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.barview1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pieview1).getVisibility());
        String oldest = daysAgo(300);
        // the first bar's label carries its year; the oldest month has one case
        assertTrue(title(activity), title(activity).startsWith("自 " + daysAgo(2) + "起\n確定病例: 6 例\n("
                + oldest.substring(0, 4) + oldest.substring(5, 7) + ":1, "));
        assertTrue(title(activity).contains(daysAgo(150).substring(5, 7) + ":1, "));
    }

    @Test
    public void everyEntryOpensItsScreen() {
        WelcomeActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        int[] buttons = {R.id.btn_map, R.id.btn_list_date, R.id.btn_list_location, R.id.btn_hospital, R.id.btn_ns1};
        Class<?>[] screens = {MainActivity_Map_Dengue.class, Main_List_byDate.class, Main_List_byLocation.class,
                MapMain_Hospital.class, MapMain_Hospital_NS1.class};
        String[] titles = new String[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // click just made.
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Each screen is built with the exact intent the start screen sent, so any extras in
            // it reach the screen.
            AppCompatActivity screen = Robolectric.buildActivity(screens[i].asSubclass(AppCompatActivity.class), intent).setup().get();
            idle();
            titles[i] = screen.getSupportActionBar().getTitle().toString();
        }
        // the data the start screen loaded is there at once
        assertEquals(Arrays.asList("(6)" + app.getString(R.string.app_name), "6:感染人數(累計)", "6:感染人數",
                "(5)" + app.getString(R.string.item_hospital), "(3)" + app.getString(R.string.item_hospital_ns1)),
                Arrays.asList(titles));
        shadow.clickMenuItem(R.id.action_setting);
        assertEquals(PreferencesFromXml.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsKeepTheHideSingleCasesChoiceForTheMap() {
        PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
        ListPreference hide = (ListPreference) settings.findPreference("hide_count_less_1_marker");
        assertEquals(app.getString(R.string.ignore_count_1), hide.getTitle());
        // Getting 0 rather than the fallback -1 shows that a value is stored before any choice is
        // made.
        assertEquals(0, AppUtil.loadIntSetting(app, "hide_count_less_1_marker", -1));

        // setValue stores the choice, and a map screen built afterwards reads it to set checkBox1.
        hide.setValue("1");
        MainActivity_Map_Dengue map = Robolectric.buildActivity(MainActivity_Map_Dengue.class).setup().get();
        assertTrue(((android.widget.CheckBox) map.findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void updateCheckRunsOnceAndStartsAFlowOnlyWhenAnUpdateIsAvailable() {
        WelcomeActivity activity = start();
        // With no update available, no flow is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        AppUpdateManager.setUpdateAvailable(true);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        idle();
        ShadowActivity.IntentForResult flow = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The flow arrives as a startActivityForResult with this request code and a VIEW intent.
        assertEquals(39314, flow.requestCode);
        assertEquals(Intent.ACTION_VIEW, flow.intent.getAction());

        // Restarting the same activity starts no second flow, so the check runs once for each
        // activity, not on every start.
        controller.pause().stop().restart().start().resume();
        idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        // Running the task by hand on the first activity, now that an update is available, starts
        // the flow there.
        new AppUpdateTask(activity).execute();
        idle();
        assertEquals(39314, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void closingTheStartScreenWhileTheDataIsReadClosesItsProgressDialog() {
        storeCases();
        List<Runnable> tasks = new ArrayList<>();
        // Background tasks are held in the list instead of run, so the test decides when each one
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        idle();
        // the last task held is the parse of the saved copy: its first message shows the dialog
        tasks.get(tasks.size() - 1).run();
        // Runs only the first message that task posted, which leaves the dialog open mid-load.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Destroying the activity has to dismiss the dialog even though the parse has not
        // finished.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }
}
