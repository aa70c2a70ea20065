/*
 * Runs the download off the UI thread through HttpFetcher and saves only a non-empty result. When
 * a handler is set, it gets what=9437237 before fetching and 152043537 with a text when nothing
 * came back. After the task, onPostExecute sends 7340049 and shows a snackbar on success, then
 * 9437238 either way. On failure it clears DataCache.dataUpdateTask.
 */
package com.cyvirel.taiwandenguefever.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.cyvirel.taiwandenguefever.AppUtil;
import com.cyvirel.taiwandenguefever.DataCache;
import com.cyvirel.taiwandenguefever.R;

/**
 * Downloads the text at the URL passed as _url and stores it in preferences along with the
 * save time. Progress and errors go to the handler when one is given.
 */
public class JsonDownloadTask extends AsyncTask<Void, Integer, Boolean> {
    private Activity activity = null;
    private Handler handler = null;
    private String url = "";
    private String encoding = Xml.Encoding.UTF_8.toString().replace('_', '-');

    public JsonDownloadTask(Activity _activity, Handler _handler, String _url, boolean _useMirror) {
        activity = _activity;
        handler = _handler;
        url = _url;
        // The constructor overwrites the field's initial charset with "UTF-8"; HttpFetcher decodes
        // the body with it.
        encoding = "UTF-8";
    }

    /**
     * Whitespace-only text is rejected. Otherwise the raw text is stored, followed by the current
     * time string under a second key.
     */
    private boolean saveToPreferences(String jsonRawData) {
        if(jsonRawData==null || jsonRawData.trim().isEmpty()) {
            return  false;
        } else {
            AppUtil.savePreference(activity, "TaiwanDengueFever_save_json", jsonRawData);
            AppUtil.savePreference(activity, "TaiwanDengueFever_pref_json_last_updatetime", AppUtil.getCurrentTimeString());
            return true;
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // An empty URL sends no start or error message; the task just returns false, and
        // onPostExecute still clears the task and sends 9437238.
        if (url == null || url.isEmpty()) {
            // no url given, nothing to download
        } else {
            if(handler != null) {
                Message msg = new Message();
                msg.what = 9437237;
                handler.sendMessage(msg);
            }
            // A 60-second limit applies to connecting and to each read.
            String rawData = HttpFetcher.fetchUrl(url, 60000, encoding);
            // A null result means a network error, a status other than 200/201, or an exception
            // inside HttpFetcher.
            if(rawData==null || rawData.isEmpty()) {
                Log.e("TaiwanDengueFever", "error. raw data is null.");
                if(handler != null) {
                    Message msg = new Message();
                    msg.what = 152043537;
                    msg.obj = "Can't get data, please try again.";
                    handler.sendMessage(msg);
                }
            } else {
                boolean ok = saveToPreferences(rawData);
                if(ok == false) {
                    Log.e("TaiwanDengueFever", "fail at save_download_json_file_into_preferences.");
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Only the success handlers clear the task, so a failed one is cleared here to let the
        // next update start.
        if (!result) {
            DataCache.dataUpdateTask = null;
        }

        if(handler != null) {
            if(result) {
                Message msg = new Message();
                msg.what = 7340049;
                handler.sendMessage(msg);

                // The snackbar is anchored to the R.id.rel_all view of the activity. This is safe
                // to touch here because onPostExecute runs on the UI thread.
                AppUtil.showSnackbar(activity, activity.getString(R.string.str_download_success), activity.findViewById(R.id.rel_all));
            }
            Message msg = new Message();
            msg.what = 9437238;
            handler.sendMessage(msg);
        }
    }
}
