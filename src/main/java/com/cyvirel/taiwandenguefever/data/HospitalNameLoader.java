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

/**
 * Follows the same loading flow as HospitalDataLoader, but keys the map by column 3.
 */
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
        String checksum;

        // read hospital data file
        String fileName = "ns1hosp_20160603";
        String contents = AppUtil.readFileText(activity, fileName, true);
        // If readFileText returns null, split throws here and the task fails.
        ArrayList<String> tKeys = new ArrayList<>(Arrays.asList(contents.split("\n")));

        hospitalMap = new HashMap<>();
        for (int i = 0; i < tKeys.size(); i++) {
            // bypass the first line (attributes name)
            if (i == 0) {
                continue;
            }

            // need at least 8 columns
            String tmpString = tKeys.get(i);
            ArrayList<String> t2 = new ArrayList<>(Arrays.asList(tmpString.split(",")));
            // Lines with fewer than eight comma-separated fields, including the header, which is
            // skipped first, are dropped.
            if (t2.size() < 8 || t2.get(0) == null) {
                continue;
            }

            // add into data array map
            // fourth column as a key
            checksum = t2.get(3);
            if (checksum != null) {
                // The first row for a key is kept, and later duplicates are ignored.
                if (!checksum.contains("null") && !checksum.isEmpty()
                        && hospitalMap.get(checksum) == null) {

                    hospitalMap.put(checksum, t2);
                }
            }
        }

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
            // This what value equals the one HospitalDataLoader sends, and the map travels as
            // msg.obj.
            msg.what = 7340086;
            msg.obj = hospitalMap;
            handler.sendMessage(msg);
        } else {
            Log.e("TaiwanDengueFever", "error! can't read hospital data.");
        }
    }
}
