/*
 * Builds a Google News RSS search URL from a query and the device locale, then has RSSReader load
 * it in the background, passing the handler and mode along. Mode 0 runs only when the device
 * language is "zh". When doInBackground returns false, onPostExecute sends what=7340801 with the
 * mode in arg1. A load exception is sent as 152043537 with the query and reason, and the reader is
 * closed once the run ends.
 */
package com.cyvirel.taiwandenguefever.rss;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Locale;

import org.mcsoxford.rss.RSSReader;

public class RssLoadTask extends AsyncTask<Void, Void, Boolean> {
    private Handler messageHandler = null;
    /**
     * This value is static, so all tasks share it. It sets the num parameter of every feed URL.
     */
    private static int maxItems = 30;
    private String query = "";
    private String feedUrl = null;
    private RSSReader reader = null;
    private int mode = 0;

    public RssLoadTask(Handler h, String _query, int mode_) {
        messageHandler = h;
        query = _query;
        mode = mode_;
    }

    /**
     * Spaces in the query become '+', and the query appears twice in the path. The domain suffix
     * comes from the locale country: US gets none (news.google.com), listed countries get ".co"
     * first (JP gives news.google.co.jp), and others get ".com" plus the suffix (TW gives
     * news.google.com.tw).
     */
    private static String buildFeedUrl(final String relativeURIorQuery, final String _ned) {
        if(relativeURIorQuery == null) return null;
        String term = relativeURIorQuery.trim();
        if(term.isEmpty()) return null;
        term = term.replaceAll(" ", "+");

        String ned = "." + Locale.getDefault().getCountry().toLowerCase();
        if(ned.equals(".us")) ned = "";

        // these countries use a ".co" second level domain
        String url = "https://news.google";
        if(ned!=null && !ned.isEmpty() && ned.equalsIgnoreCase(".jp") || ned.equalsIgnoreCase(".kr") || ned.equalsIgnoreCase(".nz")
                || ned.equalsIgnoreCase(".uz") || ned.equalsIgnoreCase(".id") || ned.equalsIgnoreCase(".uk")
                || ned.equalsIgnoreCase(".th") || ned.equalsIgnoreCase(".in") || ned.equalsIgnoreCase(".za")
                || ned.equalsIgnoreCase(".il") || ned.equalsIgnoreCase(".cr")
        ) {
            url += ".co";
        } else {
            url += ".com";
        }
        url += ned;

        url += "/news/rss/explore/section/q/" + term + "/" + term + "?";
        url += "pz=1&cf=all";
        // doInBackground passes the lowercase country code without a dot, for example "tw".
        if (_ned!=null && !_ned.isEmpty()) {
            url += "&ned=" + _ned;
        }
        // hl takes the full locale string, for example "zh_TW".
        url += "&hl=" + Locale.getDefault().toString();
        url += "&sort=newest";
        url += "&output=rss&num=" + maxItems;
        url += "&as_maxm=2";

        return url;
    }

    private void loadFeed(final String term, final String ned, final int type_) {
        feedUrl = buildFeedUrl(term, ned);
        if (feedUrl == null) {
            return;
        }

        try {
            reader = new RSSReader();

            // When load returns false, the reader is kept and onPostExecute closes it.
            boolean loadresult = reader.load(messageHandler, feedUrl, type_);
            if(loadresult == false) {
                return;
            }
        } catch (Exception ex) {
            if( this.messageHandler != null) {
                Message msg = new Message();
                msg.what = 152043537;
                // An exception without a message, such as a NullPointerException, gives its name.
                String reason = ex.getLocalizedMessage() == null ? ex.toString() : ex.getLocalizedMessage();
                msg.obj = "(" + term + ")" + reason.trim();
                messageHandler.sendMessage(msg);
            }

            // The reader is closed and cleared here, so onPostExecute finds null and does not
            // close it again.
            if (reader != null) {
                reader.close();
                reader = null;
            }
            ex.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if(query == null || query.trim().isEmpty()) {
            return false;
        }

        final String lang = Locale.getDefault().getLanguage();
        // For other modes, any language goes through. A skipped mode 0 makes onPostExecute send
        // 7340801.
        if(mode == 0 && !lang.equalsIgnoreCase("zh")) {
            Log.d("TaiwanDengueFever", "bypass: " + mode + " not zh.");
            return false;
        }

        final String ned = Locale.getDefault().getCountry().toLowerCase();

        // This returns true even if the URL was null or loading failed, so 7340801 is sent only
        // for an empty query or a skipped mode 0.
        loadFeed(query, ned, mode);
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);

        if (false == result) {
            Message msg = new Message();
            msg.what = 7340801;
            msg.arg1 = mode;
            messageHandler.sendMessage(msg);
        }

        // This runs on the UI thread after doInBackground and releases whichever reader loadFeed
        // left open.
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }
}
