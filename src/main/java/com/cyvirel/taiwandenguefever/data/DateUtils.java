/*
 * Sorts case onset dates into recency buckets. recencyBucket parses a yyyy/MM/dd string with
 * parseDate, then compares it against four cutoffs that cutoffDate builds from the current time.
 * It tests the newest cutoff first, so each date lands in the most recent bucket it passes.
 */
package com.cyvirel.taiwandenguefever.data;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * Returns 7 (within the last 7 days), 71 (last month), 713 (last 3 months),
     * 7136 (last 6 months) or -1 (older or unparsable).
     */
    public static int recencyBucket(String str) {
        // Text containing "null" is rejected, which also catches a null value turned into text by
        // concatenation. Any date after the 8-day cutoff returns 7, including a future one. For
        // example, an onset 10 days ago fails the 7-day test but passes the one-month-and-a-day
        // test, giving 71.
        if (str != null && !str.isEmpty() && !str.contains("null")) {
            Date d1 = DateUtils.parseDate(str);
            if (d1 == null) {
                return -1;
            }
            Date cutoff7d = cutoffDate(7);
            Date cutoff1m = cutoffDate(1);
            Date cutoff3m = cutoffDate(3);
            Date cutoff6m = cutoffDate(6);
            if (d1.after(cutoff7d)) {
                return 7;
            }
            if (d1.after(cutoff1m)) {
                return 71;
            }
            if (d1.after(cutoff3m)) {
                return 713;
            }
            if (d1.after(cutoff6m)) {
                return 7136;
            }
        }
        return -1;
    }

    private static Date cutoffDate(int n) {
        Date start = new Date();
        Calendar calRollout = Calendar.getInstance(Locale.TAIWAN);
        calRollout.setTime(start);
        // The 7-day cutoff is now minus 8 days, and each month cutoff goes one extra day back. Any
        // other n returns the current time.
        if (n == 7) {
            calRollout.add(Calendar.MONTH, 0);
            calRollout.add(Calendar.DATE, -8);
        } else if (n == 1) {
            calRollout.add(Calendar.MONTH, -1);
            calRollout.add(Calendar.DATE, -1);
        } else if (n == 3) {
            calRollout.add(Calendar.MONTH, -3);
            calRollout.add(Calendar.DATE, -1);
        } else if (n == 6) {
            calRollout.add(Calendar.MONTH, -6);
            calRollout.add(Calendar.DATE, -1);
        } else {
            Log.e("TaiwanDengueFever", "Date is no change.");
        }
        return calRollout.getTime();
    }

    /**
     * Returns null when the text does not match yyyy/MM/dd, such as a dash-separated date; a match
     * is midnight in the default time zone.
     */
    public static Date parseDate(String str_date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
        try {
            return f.parse(str_date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
