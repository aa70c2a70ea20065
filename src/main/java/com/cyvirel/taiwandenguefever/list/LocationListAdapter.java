/*
 * Fills a list with one row per entry of a map keyed by list position, where each entry is itself
 * a string map. Each row gets a title, a background and, from level 2 up when enabled, a pair of
 * map buttons; the background alternates by position and is tinted by level. getView recycles rows
 * through a ViewHolder stored as the view's tag and reads the row map by position. Coordinates
 * come from the row's data_lat/data_long, or else from a ZipCodeLocator built on first need and
 * kept for the adapter's life. MapHelper sets up the buttons only when both coordinates and a
 * search keyword come out usable.
 */
package com.cyvirel.taiwandenguefever.list;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvirel.taiwandenguefever.MapHelper;
import com.cyvirel.taiwandenguefever.R;
import com.cyvirel.taiwandenguefever.data.ZipCodeLocator;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class LocationListAdapter extends BaseAdapter {
    /**
     * Counts rows inflated since the last adapter was built; being static, it is shared by every
     * instance and reset to 0 by each constructor.
     */
    private static int inflatedCount = 0;

    /**
     * Keys are list positions, so getItem looks up an Integer position; any position without a key
     * yields null.
     */
    private HashMap<Integer, HashMap<String, String>> items;
    private LayoutInflater inflater;
    private int level = 0;
    private ZipCodeLocator geoCoder;
    private Activity activity;
    /**
     * Style resource id for the title, or -1 for none; only a positive id passed to the
     * constructor replaces it.
     */
    private int textAppearance = -1;
    private boolean showMapButtons = true;

    public LocationListAdapter(Activity a, HashMap<Integer, HashMap<String, String>> aList, int level, boolean showMapButtons, int textAppearance) {
        activity = a;
        inflater = LayoutInflater.from(a);
        items = aList;
        inflatedCount = 0;
        this.level = level;
        this.showMapButtons = showMapButtons;
        if (textAppearance > 0) {
            this.textAppearance = textAppearance;
        }
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        if (items == null) {
            return null;
        }
        // A missing key is logged, and null is still returned to the caller.
        if (items.get(position) == null) {
            Log.e("TaiwanDengueFever", "alist.get(" + position + ")==null");
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        LinearLayout rowLayout;
        TextView titleView;
        Button googleMapButton;
        Button streetViewButton;
    }


    /**
     * Builds or reuses one row view, then sets the title, the background and the button state from
     * the row map at this position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        if (v == null) {
            inflatedCount++;
            v = inflater.inflate(R.layout.listitem_main, parent, false);
            holder = new ViewHolder();
            holder.rowLayout = v.findViewById(R.id.LinearLayout_all);
            holder.titleView = v.findViewById(R.id.tv_title);
            holder.streetViewButton = v.findViewById(R.id.btn_streetview);
            holder.googleMapButton = v.findViewById(R.id.btn_google_map);
            // The map buttons are hidden once, at inflate time, when showMapButtons is false; the
            // flag never changes for an adapter, so recycled rows keep that state.
            if (!showMapButtons) {
                holder.googleMapButton.setVisibility(View.GONE);
                holder.streetViewButton.setVisibility(View.GONE);
            }
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        String lat;
        String lng;
        String str_location;
        HashMap<String, String> row = getItem(position);
        // Concatenating with "" turns a missing title into the text "null" rather than null.
        String title = "" + row.get("Title");
        holder.titleView.setText(title);
        // The style is applied only from level 1 up and only for a positive id, so level 0 rows
        // keep the layout's own text style.
        if (level >= 1) {
            if (textAppearance > 0) {
                holder.titleView.setTextAppearance(activity, textAppearance);
            }
        }

        // Set color for each level
        if (((position + 1) % 2) == 0) {
            if (level == 0) {
                holder.rowLayout.setBackgroundColor(Color.parseColor("#96ead7"));
            } else if (level == 1) {
                holder.rowLayout.setBackgroundColor(Color.parseColor("#ffcb85"));
            } else if (level == 2) {
                holder.rowLayout.setBackgroundColor(Color.parseColor("#f2f6c3"));
            } else if (level == 3) {
                holder.rowLayout.setBackgroundColor(Color.parseColor("#b2dfdb"));
            } else if (level == 4) {
                holder.rowLayout.setBackgroundColor(Color.parseColor("#e0e2f2"));
            } else {
                holder.rowLayout.setBackgroundColor(Color.parseColor("#FFE6FF"));
            }
        } else {
            holder.rowLayout.setBackgroundColor(Color.WHITE);
        }

        if (showMapButtons && (level >= 2) && row != null) {
            String data_county = row.get("data_county");
            String data_town = row.get("data_town");
            String data_village = row.get("data_village");
            // Prefixing with "" turns a missing value into the text "null", which is why the
            // checks below test contains("null") as well as isEmpty().
            lat = "" + row.get("data_lat");
            lng = "" + row.get("data_long");
            str_location = "" + row.get("data_location");

            if (null == holder.googleMapButton || null == holder.streetViewButton) {
                return v;
            }
            // A recycled row may still show the buttons of its last item; they show again below
            // only for a usable place.
            holder.googleMapButton.setVisibility(View.GONE);
            holder.streetViewButton.setVisibility(View.GONE);

            String[] coordinates = new String[2];

            // Stored coordinates are used only when both are non-empty and free of "null";
            // otherwise the place is looked up.
            if (!lat.contains("null") && !lat.isEmpty() && !lng.contains("null") && !lng.isEmpty()) {
                coordinates[0] = lat;
                coordinates[1] = lng;
            } else {
                // No coordinates in the data: look them up from the address
                if (null == geoCoder) {
                    geoCoder = new ZipCodeLocator(activity);
                }

                // A missing county or town becomes "null" inside the address, so the address is
                // rejected below and the lookup falls back to data_location. The village is added
                // only when present and not marked 其他.
                String address = (data_county + data_town).trim();
                if (null != data_village && !data_village.isEmpty() && !data_village.contains("null") && !data_village.contains("其他")) {
                    address += data_village;
                }
                if (null != address && !address.trim().isEmpty() && !address.contains("null")) {
                    // The assembled address only decides whether the parts are usable; the lookup
                    // itself receives the separate raw parts.
                    coordinates = geoCoder.findCoordinatesByParts(data_county, data_town, data_village);
                } else {
                    // Fallback to the free-form location, with every 其他 removed before the lookup.
                    if (!str_location.isEmpty() && !str_location.contains("null")) {

                        if (str_location.contains("其他")) {
                            str_location = str_location.replaceAll("其他", "");
                        }

                        coordinates = geoCoder.findCoordinates(str_location.trim());
                    } else {
                        Log.e("TaiwanDengueFever", "something wrong...");
                    }
                }
            }

            // A lookup that returns null, or an array of any other length, leaves both buttons
            // hidden.
            if (null != coordinates && coordinates.length == 2) {
                double targetLat = Double.parseDouble(coordinates[0]);
                double targetLng = Double.parseDouble(coordinates[1]);

                // The keyword is county plus town plus any village. If it contains "null" or is
                // empty, a usable data_location replaces it. The buttons are shown only when the
                // final keyword is usable.
                String searchKeyword = data_county + data_town;
                if (null != data_village && !data_village.isEmpty() && !data_village.contains("其他")) {
                    searchKeyword += data_village;
                }
                if ((searchKeyword.contains("null") || searchKeyword.isEmpty()) && !str_location.isEmpty() && !str_location.contains("null")) {
                    searchKeyword = str_location;
                }
                if (!searchKeyword.contains("null") && !searchKeyword.isEmpty()) {
                    MapHelper.setupMapButtons(activity, holder.googleMapButton, holder.streetViewButton, searchKeyword, targetLat, targetLng);
                    holder.googleMapButton.setVisibility(View.VISIBLE);
                    holder.streetViewButton.setVisibility(View.VISIBLE);
                }
            }

        } else {
            // Buttons stay hidden when they are disabled, when the level is below 2, or when the
            // row map is null.
            if (null != holder.googleMapButton) {
                holder.googleMapButton.setVisibility(View.GONE);
            }
            if (null != holder.streetViewButton) {
                holder.streetViewButton.setVisibility(View.GONE);
            }
        }

        return v;
    }
}
