/*
 * Gathers the helpers the screens share. These are string and whole-number settings in the default
 * shared preferences, a timestamp written and compared in one fixed text form, checks on the
 * active network, reading a text file from assets or private storage, and toast, snackbar and
 * dialog messages. Whole numbers go through the string methods, so a value saved with
 * saveIntSetting reads back through getPreference as its decimal text. The time from
 * getCurrentTimeString is what isExpired later parses, so both depend on TIME_FORMAT and the same
 * locale.
 */
package com.cyvirel.taiwandenguefever;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 共用工具: 儲存的設定與資料, 更新時間, 網路狀態, 資料檔, 以及各畫面顯示訊息的方式.
 * Everything is kept in the default shared preferences, which the settings screen also edits.
 */
public class AppUtil {
    /**
     * Used both for writing and for parsing. Changing it would make every time saved earlier
     * unreadable, and isExpired treats an unreadable time as expired.
     */
    private static final String TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void savePreference(Context context, String key, String value) {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * Whole-number settings are stored as text, as the settings screen's list writes them. Text
     * that is not a number gives the default.
     */
    public static int loadIntSetting(Context context, String key, int defaultValue) {
        try {
            // The default is passed in as text, so a missing key parses back to defaultValue. For
            // example, a stored "30" gives 30 and "abc" gives the default.
            return Integer.parseInt(getPreference(context, key, "" + defaultValue));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void saveIntSetting(Context context, String key, int value) {
        savePreference(context, key, "" + value);
    }

    //資料更新時間, 格式 yyyy/MM/dd HH:mm:ss
    public static String getCurrentTimeString() {
        // A fresh formatter is made on each call, so no formatter instance is shared, and the
        // device's default time zone applies.
        return new SimpleDateFormat(TIME_FORMAT, Locale.TAIWAN).format(new Date());
    }

    /**
     * True once the time is the given number of minutes old or older, and for a time that can't
     * be read.
     */
    public static boolean isExpired(String time, int minutes) {
        try {
            Date saved = new SimpleDateFormat(TIME_FORMAT, Locale.TAIWAN).parse(time);
            // Worked example with minutes 720: a time 719 minutes old gives false, while exactly
            // 720 minutes gives true. A time in the future gives a negative age and so false. The
            // 60000L keeps the product in long.
            return System.currentTimeMillis() - saved.getTime() >= minutes * 60000L;
        } catch (ParseException e) {
            return true;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Mobile data or any other type gives false even when connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, and both callers treat that as
        // offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Reads a UTF-8 text file from the app's assets, or from its private files when fromAssets is
     * false. Returns null when the file can't be read.
     */
    public static String readFileText(Context context, String fileName, boolean fromAssets) {
        try (InputStream in = fromAssets ? context.getAssets().open(fileName) : context.openFileInput(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded once at the end, so a multi-byte character split across two
            // reads is still decoded whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("TaiwanDengueFever", "can't read " + fileName);
            // Both a missing file and a read error end here, so callers must handle null.
            return null;
        }
    }

    public static void showToast(Context context, String text) {
        showToast(context, false, text);
    }

    public static void showToast(Context context, boolean longDuration, String text) {
        Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    //畫面下方的訊息列
    public static void showMessage(Activity activity, String text) {
        // android.R.id.content is the activity's content root, so the caller needs no layout of
        // its own.
        Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }

    //顯示於指定的版面, 沒有版面時同 showMessage
    public static void showSnackbar(Activity activity, String text, View layout) {
        if (layout == null) {
            showMessage(activity, text);
        } else {
            // This uses a shorter duration than the LENGTH_LONG of showMessage.
            Snackbar.make(layout, text, Snackbar.LENGTH_SHORT).show();
        }
    }

    //對話框, 需按確定或返回鍵關閉
    public static void showAlert(Activity activity, boolean cancelable, boolean withOkButton, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(text);
        // With cancelable false, the Back key does not close the dialog, so only the OK button, if
        // added, is left to the user.
        builder.setCancelable(cancelable);
        if (withOkButton) {
            // The null listener means the button just dismisses the dialog.
            builder.setPositiveButton(R.string.str_ok, null);
        }
        builder.show();
    }
}
