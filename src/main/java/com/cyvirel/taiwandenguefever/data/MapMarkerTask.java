package com.cyvirel.taiwandenguefever.data;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvirel.taiwandenguefever.DataCache;
import com.cyvirel.taiwandenguefever.data.model.CaseRecord;

import java.util.List;

// Sends a map marker to the handler for every case record that has coordinates.
public class MapMarkerTask extends AsyncTask<Void, Void, Boolean> {
    private Handler handler;
    private List<CaseRecord> items;

    /**
     * Only the handler and the list are kept; the activity argument is not stored.
     */
    public MapMarkerTask(Activity activity, Handler h, List<CaseRecord> its) {
        this.handler = h;
        this.items = its;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Starts at -1 and is incremented before any skip, so it always equals the item's list
        // position, even after null or skipped items. It is sent as jobj_pos.
        int index = -1;

        if (this.items == null) {
            return false;
        }

        if (this.handler != null) {
            // notify the handler that the task started
            Message msg = new Message();
            msg.what = 9437237;
            this.handler.sendMessage(msg);
        }

        // Counts only records whose coordinate strings are present, including ones later dropped
        // as None or zero. It drives the progress messages and DataCache.dataCount.
        int locatedCount = 0;
        for (CaseRecord item : this.items) {
            index++;    // item position in the list
            // check obj
            if (item == null) {
                Log.e("TaiwanDengueFever", "bypass! item == null.");
                continue;
            }

            String title = "";
            String snippet = "";
            String color = "GREEN";

            // check minimum geocord requirment
            if (item.getMinAreaCenterX() == null || item.getMinAreaCenterX().isEmpty()
                    || item.getMinAreaCenterY() == null || item.getMinAreaCenterY().isEmpty()) {
                continue;
            }

            locatedCount ++;

            // report progress every 10 records
            if (this.handler != null && locatedCount % 10 == 0) {
                Message msg = new Message();
                msg.what = 7340545;
                msg.arg1 = locatedCount;
                this.handler.sendMessage(msg);
            }

            // get title text: the residence area
            // Any part whose text contains "null" is left out of the title, not only a null
            // reference.
            if (item.getResidenceCounty() != null && !item.getResidenceCounty().contains("null")) {
                title += item.getResidenceCounty();
            }
            if (item.getResidenceTown() != null && !item.getResidenceTown().contains("null")) {
                title += item.getResidenceTown();
            }
            if (item.getResidenceVillage() != null && !item.getResidenceVillage().contains("null")) {
                title += item.getResidenceVillage();
            }

            // get snippet text
            snippet = item.getGender() + "." + item.getOnsetDate();

            // get gps
            String latitude = "" + item.getMinAreaCenterY();
            String longitude = "" + item.getMinAreaCenterX();

            // check gps
            if (latitude == null || latitude.isEmpty() || latitude.contains("null")
                    || longitude == null || longitude.isEmpty() || longitude.contains("null")) {
                continue;
            }

            // Coordinate text of None is skipped in the same way as missing coordinates.
            if (latitude.contains("None") || longitude.contains("None")) {
                continue;
            }

            // A parse failure leaves the value at 0, so the zero check below also catches
            // unparsable text. A real coordinate of exactly 0 is skipped as well.
            double lati = 0, longi =0;
            try {
                lati = Double.parseDouble(latitude);
                longi = Double.parseDouble(longitude);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (lati == 0 || longi == 0) {
                continue;
            }

            // get color
            // default is cyan for man
            if (item.getGender().contains("女")) {
                color = "RED";
            } else {
                color = "CYAN";     // cyan for men
            }

            // save marker on the map
            if (this.handler != null) {
                Bundle data = new Bundle();
                data.putString("title", title);     // title
                data.putString("snippet", snippet);     // snippet
                data.putDouble("lat", lati);     // lati
                data.putDouble("longi", longi);     // long
                data.putString("color", color);     // color
                data.putInt("jobj_pos", index);     // position of the item in the list

                Message msg = new Message();
                msg.what = 7340293;
                // arg1 = 1 is set only here; the other tasks leave it at 0 for the same code.
                msg.arg1 = 1;
                msg.obj = data;
                this.handler.sendMessage(msg);
            }
        }

        // Stored so onPostExecute, on the UI thread, can send the final count.
        DataCache.dataCount = locatedCount;
        return null;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);

        if (this.handler != null) {
            // send result msg
            Message msgCount = new Message();
            // Reuses the progress code with the full count, so the last value is reported even
            // when it is not a multiple of 10. Example: 23 records give progress 10, 20, then 23
            // here.
            msgCount.arg1 = DataCache.dataCount;
            msgCount.what = 7340545;
            this.handler.sendMessage(msgCount);

            // notify the handler that the task finished
            Message msgResultCount = new Message();
            msgResultCount.what = 7340294;
            this.handler.sendMessage(msgResultCount);
        }
    }

}
