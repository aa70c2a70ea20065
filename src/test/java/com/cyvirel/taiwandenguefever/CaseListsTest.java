/*
 * Drives the case list by onset date and the case list by place through Robolectric. Each test
 * builds a screen over the stored cases, taps rows by title prefix, and checks the action-bar
 * title and row titles at each level. Up and back each climb one level, and only back at the top
 * level finishes the screen. Rows of the by-place list also carry map and street-view buttons
 * whose intents are checked, and a menu item steps the row text size.
 */
package com.cyvirel.taiwandenguefever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvirel.taiwandenguefever.list.Main_List_byDate;
import com.cyvirel.taiwandenguefever.list.Main_List_byLocation;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

/** The lists by date and by place: drilling down and back, map buttons, text size. */
public class CaseListsTest extends AppTestCase {

    /**
     * The cases are stored before the screen is built, so its first load sees them. idle() then
     * lets that load finish before any title is read.
     */
    private <T extends AppCompatActivity> T open(Class<T> screen) {
        storeCases();
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listview);
    }

    @SuppressWarnings("unchecked")
    private static String rowTitle(Activity activity, int position) {
        // Each adapter item is a map of row fields, and its "Title" entry is the text the
        // assertions compare, such as "台南市: 3 例 (50%)".
        return ((HashMap<String, String>) list(activity).getAdapter().getItem(position)).get("Title");
    }

    /** Taps the first row whose title starts with the text. */
    private static void tapRow(Activity activity, String titleStart) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowTitle(activity, i).startsWith(titleStart)) {
                // The click goes by position with a null view, and the id passed is the same as
                // the position.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A missing row fails the test at once, so later assertions never run on the wrong level.
        throw new AssertionError("no row " + titleStart);
    }

    private static String title(AppCompatActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void byDateDrillsFromMonthsToVillagesAndBack() {
        Main_List_byDate activity = open(Main_List_byDate.class);
        String day = daysAgo(2);
        String oldest = daysAgo(300);
        // The title counts all six stored cases. The oldest month comes first with one case: 1 of
        // 6 is 16.7% to one decimal.
        assertEquals("6:感染人數(累計)", title(activity));
        assertEquals(oldest.substring(0, 7) + ": 1 例 (16.7%)", rowTitle(activity, 0));

        // daysAgo gives yyyy-MM-dd, so the first seven characters pick the month row that holds
        // the case from two days ago.
        tapRow(activity, day.substring(0, 7));
        // The month title drops the leading zero, because parseInt turns a month part such as "03"
        // into 3.
        assertTrue(title(activity).endsWith(":感染人數(" + day.substring(0, 4) + "/" + Integer.parseInt(day.substring(5, 7)) + ")"));
        // That day has two cases, and the next levels split them one to each county.
        tapRow(activity, day + ": 2 例");
        // Built the same way as the month title, with both month and day stripped of leading
        // zeros.
        String date = day.substring(0, 4) + "/" + Integer.parseInt(day.substring(5, 7)) + "/" + Integer.parseInt(day.substring(8));
        assertEquals(date + ": 2(感染人數)", title(activity));
        assertEquals("台南市: 1", rowTitle(activity, 0));
        assertEquals("高雄市: 1", rowTitle(activity, 1));
        tapRow(activity, "台南市");
        assertEquals("東區: 1", rowTitle(activity, 0));
        tapRow(activity, "東區");
        assertEquals(date + "台南市東區: 1(感染人數)", title(activity));
        assertEquals("大學里: 1", rowTitle(activity, 0));

        // back climbs one level at a time: towns, counties, days, months
        activity.onBackPressed();
        assertEquals("東區: 1", rowTitle(activity, 0));
        activity.onBackPressed();
        assertEquals(date + ": 2(感染人數)", title(activity));
        assertEquals("高雄市: 1", rowTitle(activity, 1));
        activity.onBackPressed();
        assertTrue(rowTitle(activity, 0).startsWith(day.substring(0, 7)));
        // Up from the days level goes to the top summary, and the screen stays open.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("6:感染人數(累計)", title(activity));
        assertFalse(activity.isFinishing());
        // Only back at the top level finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void byPlaceDrillsToVillagesWhoseButtonsOpenTheMaps() {
        Main_List_byLocation activity = open(Main_List_byLocation.class);
        assertEquals("6:感染人數", title(activity));
        // Each county holds 3 of the 6 cases. 50% shows without a decimal, while 66.7% below keeps
        // one (2 of 3).
        assertEquals("台南市: 3 例 (50%)", rowTitle(activity, 0));
        assertEquals("高雄市: 3 例 (50%)", rowTitle(activity, 1));

        tapRow(activity, "台南市");
        // The title puts the count first, then the county, and at the next level the county plus
        // town.
        assertEquals("3:台南市", title(activity));
        assertEquals("東區: 2 例 (66.7%)", rowTitle(activity, 0));
        assertEquals("中西區: 1 例 (33.3%)", rowTitle(activity, 1));
        tapRow(activity, "東區");
        assertEquals("2:台南市東區", title(activity));
        // Both cases of 東區 are in one village, so 2 of 2 shows as 100%.
        assertEquals("大學里: 2 例 (100%)", rowTitle(activity, 0));

        ListView list = list(activity);
        // A row built fresh from the adapter; its buttons carry the village's coordinates.
        View row = list.getAdapter().getView(0, null, list);
        View mapButton = row.findViewById(R.id.btn_google_map);
        assertEquals(View.VISIBLE, mapButton.getVisibility());
        mapButton.performClick();
        // Uri.decode turns the percent-encoded place name back into text before the comparison.
        assertEquals("geo:22.9968,120.2186?q=台南市東區大學里",
                Uri.decode(shadowOf(activity).getNextStartedActivity().getData().toString()));
        row.findViewById(R.id.btn_streetview).performClick();
        assertEquals("google.streetview:cbll=22.9968,120.2186", shadowOf(activity).getNextStartedActivity().getData().toString());

        // a village with no known place, drawn in that recycled row, shows no buttons
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Up from the villages returned to the towns, so 中西區 can be tapped here.
        tapRow(activity, "中西區");
        list = list(activity);
        // Passing the earlier row as convertView checks that a reused row hides the button rather
        // than keeping it VISIBLE.
        assertEquals(View.GONE, list.getAdapter().getView(0, row, list).findViewById(R.id.btn_google_map).getVisibility());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("3:台南市", title(activity));
        // The first back reaches the counties, and the second finishes the screen.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textSizeItemCyclesMediumSmallLarge() {
        Main_List_byLocation activity = open(Main_List_byLocation.class);
        tapRow(activity, "台南市");
        float[] sizes = new float[3];
        for (int i = 0; i < 3; i++) {
            // Each click steps to the next size. A fresh row is built after each click to read the
            // size now in force.
            shadowOf(activity).clickMenuItem(R.id.menu_change_textsize);
            ListView list = list(activity);
            sizes[i] = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)).getTextSize();
        }
        // The first click gives medium, the second small, the third large.
        assertTrue(sizes[0] > sizes[1]);
        assertTrue(sizes[2] > sizes[0]);
    }
}
