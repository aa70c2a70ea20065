/*
 * Turns a list of string keys into rows for a ListView. In mode 100 each key is parsed as an index
 * into DataCache.getRecords() and shown as a CaseRecord. In any other mode the key looks up a
 * HashMap in DataCache.getTypeCache0(), and its residence fields and count fill the row under a
 * label chosen by the mode. getView calls getItem for each position and reuses rows through a
 * holder kept as the view tag. Even rows are tinted with one color picked at random per adapter
 * from a string array shared by all instances.
 */
package com.cyvirel.taiwandenguefever.map_list;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyvirel.taiwandenguefever.DataCache;
import com.cyvirel.taiwandenguefever.R;
import com.cyvirel.taiwandenguefever.data.model.CaseRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class DengueListAdapter extends BaseAdapter {
	private ArrayList<String> items;
	private Activity activity;

	private LayoutInflater inflater;

	/**
	 * 100 selects CaseRecord rows. Any other value selects map rows, and a value with no label
	 * branch (such as the default -1) leaves the bottom line empty.
	 */
	private int mode = -1;

	public DengueListAdapter(Activity activity, int mode, ArrayList<String> data) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		this.mode = mode;

		this.items = data;

		// viewCreateCount is static, so each new adapter resets the one count shared by all
		// instances.
		viewCreateCount = 0;
		// The array is loaded once and reused by every later adapter. It must be non-empty, since
		// nextInt throws for a bound of zero.
		if (colors == null) {
			colors = activity.getResources().getStringArray(R.array.colors_listitem);
		}
		int i = new Random().nextInt(colors.length);
		// nextInt already returns 0..length-1, so the modulo leaves i as is; with 5 colors, i = 3
		// picks colors[3].
		rowColor = colors[i % colors.length];
	}

	@Override public int getCount() {
		if (items == null) return 0;
		return items.size();
	}

	/**
	 * Any failure (null list, index out of range, non-numeric key, missing entry) is caught or
	 * checked and yields null.
	 */
	@Override public Object getItem(int position) {
		if (items == null) return null;
		String key = null;
		try {
			key = items.get(position);
			if (mode == 100) {
				// In mode 100 a key such as "42" is an index into the records, not a map key.
				int i = Integer.parseInt(key);
				if (DataCache.getRecords().get(i) == null) {
					Log.e("TaiwanDengueFever", "data_save.getJobj().get(" + i + ")==null");
					return null;
				}
				return DataCache.getRecords().get(i);
			}
			if (DataCache.getTypeCache0().get(key) == null) {
				Log.e("TaiwanDengueFever", "data_save.get_hm_save_dengue_bylocation().get(" + key + ")==null");
				return null;
			}
			return DataCache.getTypeCache0().get(key);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Positions serve as ids, so ids are not stable when the key list changes.
	 */
	@Override public long getItemId(int position) {
		return position;
	}

	private static int viewCreateCount = 0;
	private static String[] colors = null;
	private String rowColor = "";

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		DengueItemHolder myItemHolder = null;

		// A new row is inflated only when the ListView has no recycled view. Its child views are
		// looked up once and kept in the holder tag.
		if (convertView == null) {
			viewCreateCount++;
			view = inflater.inflate(R.layout.listitem_dengue, parent, false);
			myItemHolder = new DengueItemHolder();
			myItemHolder.rowLayout = view.findViewById(R.id.ll_all);
			myItemHolder.line1 = view.findViewById(R.id.tv_line1);
			myItemHolder.line2 = view.findViewById(R.id.tv_line2);
			myItemHolder.price = view.findViewById(R.id.tv_price);
			myItemHolder.distance = view.findViewById(R.id.tv_km);
			myItemHolder.icon = view.findViewById(R.id.iv);
			view.setTag(myItemHolder);
		} else {
			view = convertView;
			myItemHolder = (DengueItemHolder) view.getTag();
		}

		// Recycled rows keep the previous row's state, so visibility and the icon are reset before
		// filling.
		myItemHolder.distance.setVisibility(View.GONE);
		myItemHolder.price.setVisibility(View.GONE);
		if (myItemHolder.icon != null) {
			myItemHolder.icon.setVisibility(View.VISIBLE);
			myItemHolder.icon.setImageResource(R.mipmap.ic_launcher);
		}

		String sLineTop = "";
		// If getItem returns null, the outer catch leaves an empty top line and "error." below,
		// with no position number.
		String sLineBottom = "error.";
		try {
			Object item = getItem(position);
			// getItem has logged why; the catch below shows this row as "error."
			if (item == null) throw new IllegalStateException("no item at " + position);

			try {
				if (mode == 100) {
					CaseRecord caseData = (CaseRecord) item;
					sLineTop = "";
					// County, town and village are joined without separators, and any part
					// containing "null" is skipped.
					if (caseData.getResidenceCounty() != null && !caseData.getResidenceCounty().contains("null"))
						sLineTop += caseData.getResidenceCounty();
					if (caseData.getResidenceTown() != null && !caseData.getResidenceTown().contains("null"))
						sLineTop += caseData.getResidenceTown();
					if (caseData.getResidenceVillage() != null && !caseData.getResidenceVillage().contains("null")) {
						sLineTop += caseData.getResidenceVillage();
					}
					// The bottom line is gender and onset date joined by a dot, e.g.
					// "M.2015-08-01".
					sLineBottom = caseData.getGender() + "." + caseData.getOnsetDate();
				} else {
					HashMap<String, String> mapone = (HashMap<String, String>) item;
					sLineTop = "";
					// Only the county is appended whenever it is non-null. Town must also not read
					// "null", and a village containing "其他" is left out.
					if (mapone.get("居住縣市") != null) sLineTop += mapone.get("居住縣市");
					if (mapone.get("居住鄉鎮") != null && !("" + mapone.get("居住鄉鎮")).equals("null")) sLineTop += mapone.get("居住鄉鎮");
					if (mapone.get("居住村里") != null && !("" + mapone.get("居住村里")).equals("null") && !("" + mapone.get("居住村里")).contains("其他"))
						sLineTop += mapone.get("居住村里");
					// A missing or non-numeric count throws into the inner catch, which shows
					// "error." on top and an empty bottom line.
					int iPeopleCount_Infection = Integer.parseInt(mapone.get("count_7136_total"));
					sLineBottom = "";
					if (mode == 0) {
						sLineBottom = activity.getString(R.string.str_people_count_infection) + ": " + iPeopleCount_Infection;
					} else if (mode == 7) {
						sLineBottom = activity.getString(R.string.str_people_count_from_last_7day) + activity.getString(R.string.str_people_count_infection_2) + ": " + iPeopleCount_Infection;
					} else if (mode == 1) {
						sLineBottom = activity.getString(R.string.str_people_count_from_last_1month) + activity.getString(R.string.str_people_count_infection_2) + ": " + iPeopleCount_Infection;
					} else if (mode == 3) {
						sLineBottom = activity.getString(R.string.str_people_count_from_last_3month) + activity.getString(R.string.str_people_count_infection_2) + ": " + iPeopleCount_Infection;
					} else if (mode == 6) {
						sLineBottom = activity.getString(R.string.str_people_count_from_last_6month) + activity.getString(R.string.str_people_count_infection_2) + ": " + iPeopleCount_Infection;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				sLineTop = "error.";
				sLineBottom = "";
			}
			// Numbering is 1-based: position 0 becomes "1." followed by the place.
			sLineTop = (position + 1) + "." + sLineTop;
		} catch (Exception e) {
			e.printStackTrace();
		}

		String distanceText = "";
		// With distanceText empty, the else branch runs and the distance field stays hidden.
		if (distanceText != null && !distanceText.trim().isEmpty()) {
			myItemHolder.distance.setText(distanceText);
			myItemHolder.distance.setVisibility(View.VISIBLE);
		} else {
			myItemHolder.distance.setText("");
			myItemHolder.distance.setVisibility(View.GONE);
		}

		myItemHolder.icon.setVisibility(View.GONE);
		myItemHolder.line1.setText(sLineTop);
		myItemHolder.line2.setText(sLineBottom);

		myItemHolder.line1.requestLayout();
		myItemHolder.line2.requestLayout();

		// even rows use the randomly chosen color, odd rows stay white
		int colorHighlight;
		// rowColor must be a string Color.parseColor accepts, such as "#RRGGBB".
		if (position % 2 == 0) colorHighlight = Color.parseColor(rowColor);
		else colorHighlight = ContextCompat.getColor(activity, R.color.white);
		myItemHolder.rowLayout.setBackgroundColor(colorHighlight);

		return view;
	}

	// Holder

	private static class DengueItemHolder {
		LinearLayout rowLayout;
		TextView line1, line2;
		TextView price;
		TextView distance;
		ImageView icon;
	}
}
