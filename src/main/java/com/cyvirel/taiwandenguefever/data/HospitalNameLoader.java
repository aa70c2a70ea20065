/*
 * Reads the ns1hosp_20160603 file on a background thread into a map keyed by each row's fourth
 * comma-separated column. It then posts the map to the caller's Handler from the UI thread.
 * Parsing matches HospitalDataLoader except for the file and the key column, and the message uses
 * the same what code 7340086.
 */
package com.cyvirel.taiwandenguefever.data;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvirel.taiwandenguefever.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class HospitalNameLoader extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    private HashMap<String, ArrayList<String>> hospitalMap;
    private Handler handler;

    public HospitalNameLoader(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String key;

        // read hospital data file
        String fileName = "ns1hosp_20160603";
        String contents = AppUtil.readFileText(activity, fileName, true);
        // Lines are split on "\n" only, and row 0 is the header, which the loop skips.
        ArrayList<String> lines = new ArrayList<>(Arrays.asList(contents.split("\n")));

        hospitalMap = new HashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            // bypass the first line (attributes name)
            if (i == 0) {
                continue;
            }

            // need at least 8 columns
            ArrayList<String> columns = new ArrayList<>(Arrays.asList(lines.get(i).split(",")));
            // A row needs at least 8 fields to be kept; the key read below is the fourth of them.
            if (columns.size() < 8 || columns.get(0) == null) {
                continue;
            }

            // add into data array map
            // fourth column as a key
            key = columns.get(3);
            if (key != null) {
                // Duplicate keys keep the first row, and keys that are empty or contain "null" are
                // dropped.
                if (!key.contains("null") && !key.isEmpty()
                        && hospitalMap.get(key) == null) {

                    hospitalMap.put(key, columns);
                }
            }
        }

        // False when no data row survived, which makes onPostExecute log an error instead of
        // sending.
        if (hospitalMap != null && hospitalMap.size() > 0) {
            // Reading done.
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Runs on the UI thread after doInBackground, and the handler receives the map as msg.obj.
        if (result && hospitalMap != null) {
            Message msg = new Message();
            msg.what = 7340086;
            msg.obj = hospitalMap;
            handler.sendMessage(msg);
        } else {
            Log.e("TaiwanDengueFever", "error! can't read hospital data.");
        }
    }
}
