/*
 * Runs a single HTTP GET and returns the response body as text decoded with the given charset, or
 * null when the status is not 200/201 or anything throws.
 */
package com.cyvirel.taiwandenguefever.net;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpFetcher {
    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "CharsetObjectCanBeUsed"})
    public static String fetchUrl(String _url, int _timeOut, String _encoding) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(_url);
            // The connection is wrapped with Firebase Performance Monitoring, so the request is
            // measured.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setRequestProperty("Content-length", "0");
            urlConnection.setUseCaches(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setAllowUserInteraction(false);
            // The same value, in milliseconds, limits both connecting and each read; under
            // HttpURLConnection, 0 means no limit.
            urlConnection.setConnectTimeout(_timeOut);
            urlConnection.setReadTimeout(_timeOut);
            urlConnection.connect();
            int status = urlConnection.getResponseCode();
            switch (status) {
                // Only 200 and 201 are read. Any other status is logged and the method returns
                // null.
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), _encoding));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined with "\n", so "\r\n" endings become "\n". Outer
                        // whitespace is then trimmed, and an empty body gives "".
                        sb.append(line+"\n");
                    }
                    br.close();
                    return sb.toString().trim();
                default:
                    Log.e("TaiwanDengueFever", status + ": " + "Failed to fetch data...");
                    break;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("TaiwanDengueFever", "MalformedURLException.");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("TaiwanDengueFever", "IOException.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TaiwanDengueFever", "Exception.");
        } finally {
            // This runs on every path, including the return inside the switch, so the connection
            // is always released.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TaiwanDengueFever", "error! unknown Exception.");
                }
            }
        }
        return null;
    }
}
