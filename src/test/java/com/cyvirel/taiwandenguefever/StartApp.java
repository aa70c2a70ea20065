/*
 * Runs the app's launcher screen once under Robolectric with no network and prints what it shows.
 * It asks the package manager which activity answers the launcher intent and builds that activity
 * through create, start and resume. It then drains the main looper and walks the window's view
 * tree, printing visible text and the last toast.
 */
package com.cyvirel.taiwandenguefever;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The README's start command (not part of the test run): starts the manifest's launcher activity
 * in Robolectric, on a machine without a network, and prints the texts its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees that it has no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        // The first match is taken; if the manifest has no launcher activity, get(0) throws.
        String name = found.get(0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
        // Runs the tasks the screen posted while starting, so the printed texts are the ones shown
        // after those tasks ran.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + name + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view) {
        // An invisible view returns before its children are visited, so a visible child of a
        // hidden parent is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print too, tagged by their class name. Empty texts
        // are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
