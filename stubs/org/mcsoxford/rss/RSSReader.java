// Stand-in for org.mcsoxford.rss.RSSReader, whose called form load(Handler, String, int) no
// served package has: see README. It fetches the RSS feed at the address, reads each <item>'s
// title, link, pubDate and description, and sends the handler one MSG_FEED_LOADED message with
// the type in arg1 and the items, as Bundles, in obj. A failed fetch or a malformed feed throws.
package org.mcsoxford.rss;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class RSSReader {
    public static final int MSG_FEED_LOADED = 7340802;

    private HttpURLConnection connection;

    public boolean load(Handler handler, String uri, int type) throws IOException, XmlPullParserException {
        connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        ArrayList<Bundle> items;
        try (InputStream in = connection.getInputStream()) {
            items = parse(in);
        }
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSG_FEED_LOADED;
            msg.arg1 = type;
            msg.obj = items;
            handler.sendMessage(msg);
        }
        return true;
    }

    private static ArrayList<Bundle> parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        ArrayList<Bundle> items = new ArrayList<>();
        Bundle item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("item".equals(tag)) {
                    item = new Bundle();
                } else if (item != null && ("title".equals(tag) || "link".equals(tag)
                        || "pubDate".equals(tag) || "description".equals(tag))) {
                    item.putString(tag, parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                items.add(item);
                item = null;
            }
        }
        return items;
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
