/*
 * Walks a map of area records in the background, reads each record's case count for the chosen
 * period, and posts one map-marker bundle per area to the handler. The count picks a colour band
 * and the area names make the title. Coordinates come from the record or, when absent, from
 * fillCoordinates, which tries ZipCodeLocator, then GeoLocator, and writes the pair back into the
 * record. A message with what=9437237 goes out first, the running total is posted as the loop
 * goes, and onPostExecute posts the final total from DataCache.dataCount and then a message with
 * what=7340294.
 */
package com.cyvirel.taiwandenguefever.data;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvirel.taiwandenguefever.DataCache;
import com.cyvirel.taiwandenguefever.R;
import com.cyvirel.taiwandenguefever.util.GeoLocator;

import java.util.HashMap;
import java.util.Map;

public class CaseCountTask extends AsyncTask<Void, Void, Boolean> {
    private Activity activity = null;
    private Handler handler = null;
    /**
     * Keyed by the area key that is later sent as hm_key. Each value is cast to HashMap<String,
     * Object> and written to: count_7136_total, and lati_y/longi_x once the area has been located.
     */
    private HashMap<String, Map<String, ?>> items = null;
    // 0 = total, 7 = last 7 days, 1/3/6 = last 1/3/6 months
    private int type = 0;
    /**
     * When true, an area whose count is exactly 1 still adds to the running total but gets no
     * marker.
     */
    private boolean skipSingle = false;

    public CaseCountTask(Activity _activity, Handler _handler, HashMap<String, Map<String, ?>> _items, int _type, boolean _skipSingle) {
        activity = _activity;
        handler = _handler;
        items = _items;
        type = _type;
        skipSingle = _skipSingle;
    }

    /**
     * Both locators are static and made on first need, so every task in the process reuses the
     * same two instances.
     */
    private static GeoLocator geocoder = null;
    private static ZipCodeLocator localGeo = null;
    /**
     * Returns true only after a coordinate pair has been stored in item. It returns false for a
     * null item, a missing city, a failed lookup or any exception, and the caller then skips the
     * area.
     */
    private static boolean fillCoordinates(Activity activity, HashMap<String, Object> item) {
        if(item == null) {
            return false;
        } else {
            if (localGeo == null) {
                localGeo = new ZipCodeLocator(activity);
            }

            try {
                String city = "";
                String town = "";
                String vil = "";

                if (item.get("居住縣市") != null) {
                    city = "" + item.get("居住縣市");
                } else {
                    return false;
                }

                // The town is used only when it is non-empty and not "null". The village is
                // considered only once a town is set, and is dropped when it contains 其他.
                if (item.get("居住鄉鎮") != null && !(""+item.get("居住鄉鎮")).isEmpty() && !(""+item.get("居住鄉鎮")).contains("null")) {
                    town = "" + item.get("居住鄉鎮");
                    if (item.get("居住村里") != null && !(""+item.get("居住村里")).contains("null") && !(""+item.get("居住村里")).isEmpty() && !(""+item.get("居住村里")).contains("其他")) {
                        vil = "" + item.get("居住村里");
                    }
                }

                // A null result from the local table sends the lookup on to GeoLocator with
                // trimmed parts. tofind is only used in the log lines.
                String[] latlng = localGeo.findCoordinatesByParts(city, town, vil);
                if (latlng == null) {
                    String tofind = city + town;
                    if (!vil.contains("其他")) tofind += vil;

                    Log.d("TaiwanDengueFever", "can't find" + tofind + ", try to query...");
                    if (geocoder == null) {
                        geocoder = new GeoLocator(activity);
                    }
                    latlng = geocoder.geocodeParts(city.trim(), town.trim(), vil.trim());
                    Log.d("TaiwanDengueFever", "ok find it: " + tofind);
                }

                // Only two non-null values count as a location. They are stored in the record, so
                // a later run finds them there and skips both lookups.
                if (latlng == null || latlng.length != 2 || latlng[0] == null || latlng[1] == null) {
                    return false;
                } else {
                    item.put("lati_y", latlng[0]);
                    item.put("longi_x", latlng[1]);
                    return true;
                }

            } catch (Exception ex) {
                // Any failure during lookup or storing is printed and falls through to return
                // false.
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if(items==null) {
            return false;
        }
        // Any other type ends the task before the start message. DataCache.dataCount keeps its
        // earlier value, which onPostExecute still posts.
        if(type != 0 && type != 7 && type != 1 && type != 3 && type != 6) {
            return false;
        }

        // Sums the counts of every area with a positive count, including areas later skipped for
        // skipSingle or for having no coordinates.
        int count_7136_totals = 0;
        if(handler != null) {
            Message msg = new Message();
            msg.what = 9437237;
            handler.sendMessage(msg);
        }

        for(Map.Entry<String, Map<String, ?>> entry : items.entrySet()) {
            String uniq_key = entry.getKey();
            HashMap<String, Object> item = (HashMap<String, Object>)entry.getValue();

            if(uniq_key==null || item ==null || item.isEmpty()) {
                Log.e("TaiwanDengueFever", "bypass! item == null || item.isEmpty().");
                continue;
            }
            // A record without a confirmed-case count is skipped for every type, even though only
            // type 0 reads that value.
            if(item.get("確定病例數")==null || ("" + item.get("確定病例數")).isEmpty() || ("" + item.get("確定病例數")).contains("null")) {
                continue;
            }
            int count_total = 0, count_7day = 0, count_1month = 0, count_3month = 0, count_6month = 0;
            // Type 0 reads only the confirmed count. The other types add up the period fields up
            // to their own: type 3 with 7d=2, 1m=3, 3m=4 gives 2+3+4=9. If any field needed by the
            // type is missing, the area is skipped.
            if(type == 0) {
                count_total = Integer.parseInt("" + item.get("確定病例數"));
                if(count_total<=0) {
                    continue;
                }
            } else if(type == 7 || type == 1 || type == 3 || type == 6) {
                if (item.get("7d") == null || ("" + item.get("7d")).isEmpty() || ("" + item.get("7d")).contains("null")) {
                    continue;
                }
                count_7day = Integer.parseInt("" + item.get("7d"));
                if(type == 1 || type == 3 || type == 6) {
                    if (item.get("1m") == null || ("" + item.get("1m")).isEmpty() || ("" + item.get("1m")).contains("null")) {
                        continue;
                    }
                    count_1month = Integer.parseInt("" + item.get("1m"));
                }
                if(type == 3 || type == 6) {
                    if (item.get("3m") == null || ("" + item.get("3m")).isEmpty() || ("" + item.get("3m")).contains("null")) {
                        continue;
                    }
                    count_3month = Integer.parseInt("" + item.get("3m"));
                }
                if(type == 6) {
                    if (item.get("6m") == null || ("" + item.get("6m")).isEmpty() || ("" + item.get("6m")).contains("null")) {
                        continue;
                    }
                    count_6month = Integer.parseInt("" + item.get("6m"));
                }
            }

            int count_total_ex_location_unknown = count_total + count_7day + count_1month + count_3month + count_6month;
            if(count_total_ex_location_unknown>0) {
                item.put("count_7136_total", "" + count_total_ex_location_unknown);
                count_7136_totals += count_total_ex_location_unknown;
                // This check comes after the running total is updated, so skipped single-case
                // areas still count in DataCache.dataCount.
                if (skipSingle && count_total_ex_location_unknown <= 1) {
                    continue;
                }
            } else {
                continue;
            }

            // Progress is sent only when the total lands exactly on a multiple of ten. Going from
            // 8 to 10 sends arg1=10, but going from 8 to 12 sends nothing.
            if(handler != null && count_7136_totals % 10 == 0) {
                Message msg = new Message();
                msg.what = 7340545;
                msg.arg1 = count_7136_totals;
                handler.sendMessage(msg);
            }

            // Bands: 1–5 GREEN, 6–25 YELLOW, 26–50 ORANGE, 51–100 RED, 101 and up VIOLET. For
            // example, 9 gives YELLOW and 30 gives ORANGE.
            String color = count_total_ex_location_unknown>=101 ? "VIOLET" : (count_total_ex_location_unknown>=51 ? "RED" : (count_total_ex_location_unknown>=26 ? "ORANGE" : (count_total_ex_location_unknown>=6 ? "YELLOW" : "GREEN")));
            String title = "";
            if (item.get("居住縣市") != null) {
                title += "" + item.get("居住縣市");
            }
            // The city, town and village names are joined with no separator. Values equal to
            // "null" are left out, and so are villages containing 其他.
            if (item.get("居住鄉鎮") != null && !("" + item.get("居住鄉鎮")).equals("null")) {
                title += item.get("居住鄉鎮");
            }
            if (item.get("居住村里") != null && !("" + item.get("居住村里")).equals("null") && !("" + item.get("居住村里")).contains("其他")) {
                title += item.get("居住村里");
            }
            String snippet = "";
            // The snippet is a localized period label plus the summed count for that period.
            if(type == 0) {
                snippet += activity.getString(R.string.str_people_count_infection) + ": " + count_total_ex_location_unknown;
            } else if(type == 7) {
                snippet += activity.getString(R.string.str_people_count_from_last_7day) + activity.getString(R.string.str_people_count_infection_2) + ": " + count_total_ex_location_unknown;
            } else if(type == 1) {
                snippet += activity.getString(R.string.str_people_count_from_last_1month) + activity.getString(R.string.str_people_count_infection_2) + ": " + count_total_ex_location_unknown;
            } else if(type == 3) {
                snippet += activity.getString(R.string.str_people_count_from_last_3month) + activity.getString(R.string.str_people_count_infection_2) + ": " + count_total_ex_location_unknown;
            } else if(type == 6) {
                snippet += activity.getString(R.string.str_people_count_from_last_6month) + activity.getString(R.string.str_people_count_infection_2) + ": " + count_total_ex_location_unknown;
            }
            Double lati = null, longi = null;
            // Concatenation turns a missing value into the text "null", which is why the checks
            // below look for it.
            String gps_lati = "" + item.get("lati_y");
            String gps_longi = "" + item.get("longi_x");
            if(gps_lati == null || gps_lati.isEmpty() || gps_lati.contains("null") || gps_longi == null || gps_longi.isEmpty() || gps_longi.contains("null")) {
                if(!fillCoordinates(activity, item)) {
                    Log.d("TaiwanDengueFever", "gps is empty 1: " + title);
                    continue;
                }
                gps_lati = "" + item.get("lati_y");
                gps_longi = "" + item.get("longi_x");
                // The values are read again after fillCoordinates, because it writes them into the
                // same record.
                if(gps_lati == null || gps_lati.isEmpty() || gps_lati.contains("null") || gps_longi == null || gps_longi.isEmpty() || gps_longi.contains("null")) {
                    Log.d("TaiwanDengueFever", "gps is empty 2: " + title);
                    continue;
                }
            }
            // A coordinate that is not numeric throws here, and the area gets no marker but stays
            // in the total.
            try {
                lati = Double.parseDouble(gps_lati);
                longi = Double.parseDouble(gps_longi);

                if(handler != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", title);
                    bundle.putString("snippet", snippet);
                    bundle.putDouble("lat", lati);
                    bundle.putDouble("longi", longi);
                    bundle.putString("color", color);
                    // hm_key carries the area's key from items, so each marker can be matched back
                    // to its record.
                    bundle.putString("hm_key", uniq_key);

                    Message msg = new Message();
                    msg.what = 7340293;
                    msg.obj = bundle;
                    handler.sendMessage(msg);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Every type stores its total in dataCount, which onPostExecute reads back. The data's own
        // total (getCaseTotal) and the running download are left as they are.
        DataCache.dataCount = count_7136_totals;

        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // This runs on the UI thread after doInBackground. It reuses what=7340545 with the final
        // total in arg1, then sends 7340294. The result argument is not read.
        if(handler != null) {
            int count = DataCache.dataCount;
            Message msg = new Message();
            msg.arg1 = count;
            msg.what = 7340545;
            handler.sendMessage(msg);


            Message msg2 = new Message();
            msg2.what = 7340294;
            handler.sendMessage(msg2);
        }
    }
}
