/*
 * Loads the hospital_u file on a background thread into a map from each row's second
 * comma-separated column to that row's columns. It then hands the map to the caller's Handler from
 * the UI thread. doInBackground builds the map, and onPostExecute either sends it with what code
 * 7340086 or logs an error. findHospitalCoordinates works on any such map it is given and geocodes
 * the address in column 8 of the row for an id.
 */
package com.cyvirel.taiwandenguefever.data;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvirel.taiwandenguefever.AppUtil;
import com.cyvirel.taiwandenguefever.util.GeoLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class HospitalDataLoader extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    private HashMap<String, ArrayList<String>> hospitalMap;
    private Handler handler;
    /**
     * Created on the first findHospitalCoordinates call that reaches geocoding, then reused.
     */
    private GeoLocator geocoder;

    public HospitalDataLoader(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String key;

        // read hospital data file
        String fileName = "hospital_u";
        String contents = AppUtil.readFileText(activity, fileName, true);
        // Lines are split on "\n" only, and row 0 is the header, which the loop drops.
        ArrayList<String> lines = new ArrayList<>(Arrays.asList(contents.split("\n")));

        hospitalMap = new HashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            // bypass the first line (attributes name)
            if (i == 0) {
                continue;
            }

            // need at least 8 columns
            ArrayList<String> columns = new ArrayList<>(Arrays.asList(lines.get(i).split(",")));
            // Rows with fewer than 8 fields are dropped; for example "a,b,c" gives 3 columns and
            // is skipped.
            if (columns.size() < 8 || columns.get(0) == null) {
                continue;
            }

            // add into data array map
            // second column as a key
            key = columns.get(1);
            if (key != null) {
                // The first row for a key wins and later duplicates are ignored, as are keys that
                // are empty or contain the text "null".
                if (!key.contains("null") && !key.isEmpty()
                        && hospitalMap.get(key) == null) {

                    hospitalMap.put(key, columns);
                }
            }
        }

        // False when every data row was skipped, for example a file holding only its header line.
        if (hospitalMap != null && hospitalMap.size() > 0) {
            // Reading done.
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result && hospitalMap != null) {
            Message msg = new Message();
            msg.what = 7340086;
            msg.obj = hospitalMap;
            handler.sendMessage(msg);
        } else {
            Log.e("TaiwanDengueFever", "error! can't read hospital data.");
        }
    }


    /**
     * Returns the two-element result of GeoLocator.geocodeAddress, or null when the id is blank or
     * unknown, the row has no ninth column, the address is empty or geocoding gives no pair.
     */
    public String[] findHospitalCoordinates(HashMap<String, ArrayList<String>> hospitals, String id) {
        if (id == null || id.trim().isEmpty()
                || hospitals == null
                || hospitals.get(id) == null) return null;

        ArrayList<String> column = hospitals.get(id);
        // Needs more than 8 columns, one more than doInBackground requires, so an 8-column row
        // yields null.
        if (column != null && column.size() > 8) {
            String address = column.get(8);
            // Only the part before the first ';' is geocoded, so "A ; B" becomes "A". When the
            // split leaves a single piece, as for "A;", the full text is kept.
            if (address.contains(";")) {
                String[] a = address.split(";");
                if (a != null && a.length > 1) {
                    address = a[0].trim();
                }
            }
            if (address != null && !address.isEmpty()) {
                if (geocoder == null) {
                    geocoder = new GeoLocator(activity);
                }
                String[] xy = geocoder.geocodeAddress(address.trim());
                if (xy != null && xy.length == 2) {
                    return xy;
                }
            }
        }
        return null;
    }
}
