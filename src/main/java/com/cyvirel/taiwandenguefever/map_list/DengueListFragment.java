package com.cyvirel.taiwandenguefever.map_list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cyvirel.taiwandenguefever.AppUtil;
import com.cyvirel.taiwandenguefever.DataCache;
import com.cyvirel.taiwandenguefever.R;
import com.cyvirel.taiwandenguefever.data.DateUtils;
import com.cyvirel.taiwandenguefever.data.model.CaseRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Lists the case records indexed by MainActivity_Map_Dengue.hm_map_markerid, sorted newest onset
 * date first.
 */
public class DengueListFragment extends Fragment {
	private ListView listView;
	private DengueListAdapter adapter;
	ArrayList<String> keys;

	public DengueListFragment() {
		keys = null;
		selectedPosition = -1;
	}

	private int selectedPosition = -1;

	@Override public void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_common, container, false);
		listView = rootView.findViewById(R.id.lv_frag1);
		return rootView;
	}

	private void loadList() {
		if (DataCache.getRecords() == null) return;
		if (listView == null) return;
		// The adapter and the key list are built only once. Later calls only invalidate or hand the
		// adapter to a new ListView, so later changes to hm_map_markerid do not change the keys.
		if (adapter == null) {
			HashMap<String, String> markerKeys = MainActivity_Map_Dengue.hm_map_markerid;
			if (markerKeys == null) {
				AppUtil.showMessage(getActivity(), "no data.");
				return;
			}

			keys = new ArrayList<>(markerKeys.values());

			// newest onset date first
			Collections.sort(keys, (o1, o2) -> {
				// An unparseable index makes a pair compare as equal instead of aborting the sort.
				// A missing or unparseable date counts as the oldest, so those cases come last.
				try {
					int i1 = Integer.parseInt(o1);
					int i2 = Integer.parseInt(o2);
					CaseRecord d1 = DataCache.getRecords().get(i1);
					CaseRecord d2 = DataCache.getRecords().get(i2);

					Date a1 = DateUtils.parseDate(d1.getOnsetDate() + "");
					Date a2 = DateUtils.parseDate(d2.getOnsetDate() + "");
					if (a1 == null) a1 = new Date(Long.MIN_VALUE);
					if (a2 == null) a2 = new Date(Long.MIN_VALUE);
					// The order is reversed on purpose: an earlier a1 returns 1, so later dates
					// come first.
					if (a1.before(a2)) {
						return 1;
					} else if (a1.after(a2)) {
						return -1;
					} else {
						return 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return 0;
				}
			});

			// dayFilter is read once here; the adapter keeps that mode for its lifetime.
			adapter = new DengueListAdapter(getActivity(), MainActivity_Map_Dengue.dayFilter, keys);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			// Both -1, meaning nothing chosen yet, and 0 scroll to the top.
			if (selectedPosition <= 0) {
				listView.setSelection(0);
			} else {
				listView.setSelection(selectedPosition);
			}
		} else {
			// A view made again (onCreateView) has a new ListView, which gets the same adapter.
			if (listView.getAdapter() != adapter) listView.setAdapter(adapter);
			listView.invalidate();
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter == null) return;
				if (keys == null) return;
				if (DataCache.getRecords() == null) return;
				if (position < 0 || position >= keys.size()) return;

				// Only in mode 100 are keys record indices, so clicks in other modes are ignored.
				if (MainActivity_Map_Dengue.dayFilter != 100) //只容許 moveable 在 mode 100 下運作
					return;

				int i = Integer.parseInt(keys.get(position));

				if (i < 0 || i >= DataCache.getRecords().size()) return;
				CaseRecord d = DataCache.getRecords().get(i);
				if (d == null) return;
				String onset_date = d.getOnsetDate();
				String sLineBottom = d.format();
				String sLineTop = d.getResidenceCounty() + d.getResidenceTown() + d.getResidenceVillage();
				((MainActivity_Map_Dengue) getActivity()).showPlaceDialog(onset_date, sLineBottom, sLineTop, 0.0, 0.0);

				// Remembered so the next adapter build scrolls back to this row.
				selectedPosition = position;
			}
		});
	}

	@Override public void onStart() {
		super.onStart();
		loadList();
	}

	@Override public void onResume() {super.onResume();}

	@Override public void onPause() {super.onPause();}

	@Override public void onStop() {super.onStop();}

	@Override public void onDestroyView() {super.onDestroyView();}

	@Override public void onDestroy() {super.onDestroy();}
}
