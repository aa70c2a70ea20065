/*
 * Turns a map of keyed string lists describing facilities into map-marker messages sent to a
 * Handler from a background thread. doInBackground first sends a start message, then checks each
 * entry in turn and sends one marker message per entry that passes. An entry needs a non-null key,
 * at least eight fields, an address and two numeric coordinates; any other entry is logged and
 * skipped. onPostExecute then sends a finish message on the UI thread.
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

/**
 * The handler is optional; with a null handler the entries are still checked but no message is
 * sent.
 */
public class FacilityMarkerTask extends AsyncTask<Void, Void, Boolean> {
    private Handler handler;
    private HashMap<String, ArrayList<String>> items;

    public FacilityMarkerTask(Activity activity, Handler h, HashMap<String, ArrayList<String>> its) {
        this.handler = h;
        this.items = its;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // No start message is sent in this case, but onPostExecute still sends the finish message.
        if (this.items == null) {
            return false;
        }

        if (this.handler != null) {
            // notify the handler that the task started
            Message msg = new Message();
            msg.what = 9437237;
            this.handler.sendMessage(msg);
        }

        for (Map.Entry<String, ArrayList<String>> entity : this.items.entrySet()) {
            String pos = entity.getKey();
            if (pos == null) {
                Log.e("TaiwanDengueFever", "bypass! key=null.");
                continue;
            }

            ArrayList<String> item = entity.getValue();

            // check obj
            if (item == null || item.size() < 8) {
                Log.e("TaiwanDengueFever", "bypass! item has problem.");
                continue;
            }

            String title = "";
            String snippet = "";
            String hm_key = "";
            String color = "GREEN";

            // check address info
            if (item.get(4) == null) {
                Log.e("TaiwanDengueFever", "bypass! item no address.");
                continue;
            }

            // get color
            // cyan for medical centers, red for other hospitals, green for the rest
            if (item.get(2) != null && ("" + item.get(2)).contains("醫學中心")) {
                color = "CYAN";
            } else if (item.get(2) != null && ("" + item.get(2)).contains("醫院")) {
                color = "RED";
            } else {
                color = "GREEN";
            }

            // get title text
            if (item.get(2) != null && !item.get(2).contains("null")) {
                title += ("" + item.get(2)).trim();
            }

            if (item.get(7) != null && !item.get(7).contains("null")) {
                title += "(" + ("" + item.get(7)).trim() + ")";
            }

            // get snippet text
            String addr = ("" + item.get(4)).trim();
            snippet = addr;

            // get gps
            String latitude = item.get(5);
            String longitude = item.get(6);

            // check gps
            if (latitude == null || latitude.isEmpty()
                    || longitude == null || longitude.isEmpty()) {
                Log.e("TaiwanDengueFever", "gps is empty: " + title);
                continue;
            }

            // Both strings must be numeric; an entry whose coordinates are not is left out.
            Double lati, longi;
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
                // The handler reads these bundle keys by name, so renaming one here must be
                // matched there.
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

        // Runs on the UI thread after doInBackground, and sends the finish message whatever result
        // was returned.
        if (this.handler != null) {
            // notify the handler that the task finished
            Message msgResultCount = new Message();
            msgResultCount.what = 7340294;
            this.handler.sendMessage(msgResultCount);
        }
    }

}
