/*
 * Builds map-marker messages from a map of hospital records, looking up coordinates when a record
 * does not carry them. doInBackground sends a start message, creates a HospitalDataLoader bound to
 * the activity and handler, and walks the map on the background thread. Stored coordinates at
 * indices 9 and 10 are used when present; otherwise the loader is asked for them by the entry's
 * key. An entry without an address, without a two-element coordinate result or without numeric
 * values is skipped. A marker bundle is sent for each remaining entry, and onPostExecute sends a
 * finish message.
 */
package com.cyvirel.taiwandenguefever.data;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GeocodedMarkerTask extends AsyncTask<Void, Void, Boolean> {
    private Handler handler;
    private HashMap<String, ArrayList<String>> items;
    private HospitalDataLoader geocoder;
    /**
     * Kept only so the loader can be created with it inside doInBackground.
     */
    private Activity activity;

    public GeocodedMarkerTask(Activity activity, Handler h, HashMap<String, ArrayList<String>> its) {
        this.activity = activity;
        this.handler = h;
        this.items = its;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (this.items == null) {
            return false;
        }

        if (this.handler != null) {
            // notify the handler that the task started
            Message msg = new Message();
            msg.what = 9437237;
            this.handler.sendMessage(msg);
        }

        // geo-coding the addresses
        this.geocoder = new HospitalDataLoader(this.activity, this.handler);
        if (this.geocoder == null) {
            return false;
        }
        for (Map.Entry<String, ArrayList<String>> entity : this.items.entrySet()) {
            String pos = entity.getKey();
            if (pos == null) {
                Log.e("TaiwanDengueFever", "bypass! key=null.");
                continue;
            }

            ArrayList<String> item = entity.getValue();

            // check obj: index 8, the address, must exist
            if (item == null || item.size() < 9) {
                Log.e("TaiwanDengueFever", "bypass! item has problem.");
                continue;
            }

            String title = "";
            String snippet = "";
            String hm_key = "";
            String color = "GREEN";

            // check address info
            if (item.get(8) == null) {
                Log.e("TaiwanDengueFever", "bypass! item no address.");
                continue;
            }

            // geo-coding
            String gcoord[] = new String[2];
            // The stored pair is used only when both values are present; index 10 goes into slot 0
            // as latitude and index 9 into slot 1 as longitude, the same order in which the lookup
            // result is read below.
            if (item.size() >= 11 && item.get(9) != null && item.get(10) != null) {
                gcoord[0] = item.get(10);      // latitude
                gcoord[1] = item.get(9);       // longitude
            } else {
                // The whole map and the key are passed, so the lookup finds the record by its key.
                gcoord = this.geocoder.findHospitalCoordinates(this.items, pos);
            }
            // A failed lookup that returns null or an array of the wrong size drops only this
            // entry; the loop goes on to the next one.
            if (gcoord == null || gcoord.length != 2) {
                continue;
            }

            // get color
            // cyan for medical centers, green for the rest
            if (item.get(3) != null && ("" + item.get(3)).contains("醫學中心")) {
                color = "CYAN";
            } else {
                color = "GREEN";
            }

            // get title text
            if (item.get(1) != null && !item.get(1).contains("null")) {
                title += ("" + item.get(1)).trim();
            }

            // get snippet text
            String addr = ("" + item.get(8)).trim();

            // get address string
            if (item.get(8) != null && !addr.isEmpty() && !addr.contains("null")) {
                if (addr.contains(";")) {
                    addr = addr.replaceAll(";", ", ");
                }
                snippet = addr;
            }
            // get gps
            String latitude = gcoord[0];
            String longitude = gcoord[1];

            // check gps
            if (latitude == null || latitude.isEmpty()
                    || longitude == null || longitude.isEmpty()) {
                Log.e("TaiwanDengueFever", "gps is empty: " + title);
                continue;
            }

            // Both strings must be numeric; an entry whose coordinates are not is left out.
            Double lati, longi;
            // Values such as "25.03" parse, while text such as "N/A" raises NumberFormatException.
            try {
                lati = Double.parseDouble(latitude);
                longi = Double.parseDouble(longitude);
            } catch (NumberFormatException ex) {
                Log.e("TaiwanDengueFever", "gps is not a number: " + title);
                continue;
            }

            // get hm key
            hm_key = entity.getKey();

            // save marker on the map
            if (this.handler != null) {
                Bundle data = new Bundle();
                data.putString("title", title);     // title
                data.putString("snippet", snippet);     // snippet
                data.putDouble("lat", lati);     // lati
                data.putDouble("longi", longi);     // long
                data.putString("color", color);     // color
                data.putString("hm_key", hm_key);   // data pos

                Message msg = new Message();
                msg.what = 7340293;
                msg.obj = data;
                this.handler.sendMessage(msg);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);

        // This runs on the UI thread after doInBackground ends, including when no marker was sent.
        if (this.handler != null) {
            // notify the handler that the task finished
            Message msgResultCount = new Message();
            msgResultCount.what = 7340294;
            this.handler.sendMessage(msgResultCount);
        }
    }

}
