/*
 * Shows dengue case counts as a drill-down list that goes from months to days, then counties and
 * towns. The current step is held in level, and the chosen year, month, day, county and town sit
 * in their own fields. Each step change, whether from a row click or from goBack, edits those
 * fields and calls refreshList. refreshList runs loadData to query RegionStatistics, sets the
 * action bar title and rebuilds the adapter. When no records are cached at start, onCreate asks
 * DataCache to update through MessageHandler, which redraws the list when a type 1 data set
 * arrives.
 */
package com.cyvirel.taiwandenguefever.list;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.cyvirel.taiwandenguefever.AppUtil;
import com.cyvirel.taiwandenguefever.DataCache;
import com.cyvirel.taiwandenguefever.PreferencesFromXml;
import com.cyvirel.taiwandenguefever.R;
import com.cyvirel.taiwandenguefever.data.IncidenceTask;
import com.cyvirel.taiwandenguefever.data.RegionStatistics;
import com.cyvirel.taiwandenguefever.util.AdManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Drill-down list of counts. level 0 lists months across all years (year -1), level 1 lists days
 * of the chosen month, level 2 lists counties for that day, level 3 lists towns, and level 4 is
 * the last one, built with showMapButtons set.
 */
public class Main_List_byDate extends AppCompatActivity {
	private LocationListAdapter adapter;
	/**
	 * Rows keyed by their list position; the click handler looks up the tapped row by that
	 * position.
	 */
	private HashMap<Integer, HashMap<String, String>> data;
	private ListView listView;
	private ProgressDialog progressDialog;
	/**
	 * Current drill-down step, 0 to 4; when goBack takes it to -1 the activity finishes.
	 */
	private int level = 0;
	/**
	 * Set to -1 at level 0 so the month list spans all years; a row click then replaces it with
	 * that row's year.
	 */
	private int year = -1;
	private int month = 0;
	private int day = 0;
	private String county = "";
	private String town = "";
	/**
	 * Text appearance style id passed to the adapter; it stays -1 until the text size item is
	 * first picked.
	 */
	private int textSize = -1;
	/**
	 * Steps one level up and clears the selection that belonged to the level being left, e.g.
	 * going from level 3 to 2 the switch sees 3 and empties county. Reaching 0 clears every
	 * selection, and reaching -1 finishes the activity instead of reloading.
	 */
	private void goBack () {
		--level;
		if ( level <= 0 ) {
			if ( level <= -1 ) {
				finish();
				return;
			} else {
				day = 0;
				month = 0;
				town = "";
				county = "";
			}
		} else if ( level > 0 ) {
			switch ( level + 1 ) {
			case 1:
				month = 0;
				break;
			case 2:
				day = 0;
				break;
			case 3:
				county = "";
				break;
			case 4:
				town = "";
				break;
			default: break;
			}
		}
		refreshList();
		if ( adapter != null )
			adapter.notifyDataSetChanged();
	}
	/**
	 * Back is hidden only at level 0, and exit shows only there, so the top list offers exit while
	 * deeper lists offer back plus text size.
	 */
	private void updateMenuItems ( Menu menu ) {
		MenuItem item_back = menu.findItem ( R.id.action_back );
		if ( level == 0 ) item_back.setVisible ( false );
		else item_back.setVisible ( true );
		
		MenuItem item_exit = menu.findItem ( R.id.action_exit );
		if ( level >= 1 ) item_exit.setVisible ( false );
		else item_exit.setVisible ( true );
		
		MenuItem item_textsize = menu.findItem ( R.id.menu_change_textsize );
		if ( level >= 1 ) item_textsize.setVisible ( true );
		else item_textsize.setVisible ( false );
	}
	/**
	 * Nulls the field so a second call does nothing; showProgress calls this first, so at most one
	 * dialog is open.
	 */
	private void dismissProgress () {
		if ( progressDialog != null ) {
			progressDialog.cancel();
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 *
	 * @return
	 * false if nothing to do.
	 */
	private boolean loadData () {
		// Each level clears the previous map before replacing it with a fresh query. Levels
		// outside 0 to 4 return false, so refreshList leaves the screen unchanged. Level 2 passes
		// an empty town, and levels 3 and 4 run the same query with the chosen county and town.
		final RegionStatistics regionData = new RegionStatistics ( this );
		switch ( level ) {
		case 0:
			if ( data != null )
				data.clear();
			year = -1;
			data = regionData.getCountsByDate ( year, 0 );
			break;
		case 1:
			if ( data != null )
				data.clear();
			data = regionData.getCountsByDate ( year, month );
			break;
		case 2:
			if ( data != null )
				data.clear();
			data = regionData.getCountsByLocation ( year, month, day, county, "" );
			break;
		case 3:
			if ( data != null )
				data.clear();
			data = regionData.getCountsByLocation ( year, month, day, county, town );
			break;
		case 4:
			if ( data != null )
				data.clear();
			data = regionData.getCountsByLocation ( year, month, day, county, town );
			break;
		default:
			return false;
		}
		return true;
	}
	private void refreshList () {
		boolean showMapButtons = false;
		// Returns before touching the view when the level is out of range.
		if ( !loadData() ) return; 
		
		if ( data == null ) {
			android.util.Log.e ( "TaiwanDengueFever", "error, alist==null." );
			return;
		}
		String title;
		// Every title includes DataCache.listTotal, so a new total only shows after the next
		// refresh.
		switch ( level ) {
		case 0:
			title = DataCache.listTotal+":"+ getString(R.string.str_people_count_infection_2)+
					"("+ getString(R.string.add)+ ")";
			break;
		case 1:
			title = DataCache.listTotal+":"+getString(R.string.str_people_count_infection_2) + "(" + year + "/" + month + ")";
			break;
		case 2:
			title = year + "/" + month + "/" + day + ": "+ DataCache.listTotal+"("+ getString(R.string.str_people_count_infection_2)+ ")";
			break;
		case 3:
			title = year + "/" + month + "/" + day + county + ": "+ DataCache.listTotal+"("+ getString(R.string.str_people_count_infection_2)+ ")";
			break;
		case 4:
			title = year + "/" + month + "/" + day + county + town + ": "+ DataCache.listTotal+"("+ getString(R.string.str_people_count_infection_2)+ ")";
			showMapButtons = true;
			break;
		default:
			title = "";
			break;
		}
		// The up arrow appears only below the top level, matching the back menu item.
		if ( level <= 0 )
			updateActionBar ( title, false );
		else updateActionBar ( title, true );
		// A new adapter is built on each refresh so the level, the map button flag and the current
		// text size take effect.
		adapter = new LocationListAdapter ( this, Main_List_byDate.this.data, level, showMapButtons, textSize );
		listView = findViewById ( R.id.listview );
		listView.setAdapter  ( adapter );
		listView.setOnItemClickListener ( new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if ( data == null )
					return;
				final HashMap<String, String> selected = data.get(position);
				if ( selected == null )
					return;
				// Year and month are read from every tapped row before the level is checked.
				year = Integer.parseInt("" + selected.get("date_year"));
				month = Integer.parseInt(selected.get("date_month"));
				// At level 0 a month outside 1 to 12 is ignored, so only real month rows open the
				// day list. Levels 2 and 3 return right after their own refresh, while levels 0
				// and 1 fall through to the notify at the end; a tap at level 4 does nothing.
				if ( level == 0 ) {
					if ( month <= 0 || month > 12 )
						return;
					level = 1;
					android.util.Log.d ( "TaiwanDengueFever", "goto next level="+level );
					refreshList();
					if ( adapter == null ) return;
				} else if ( level == 1 ) {
					day = Integer.parseInt(selected.get("date_day"));
					level = 2;
					android.util.Log.d ( "TaiwanDengueFever", "goto next level="+level );
					refreshList();
					if ( adapter == null ) return;
				} else if ( level == 2 ) {
					android.util.Log.d ( "TaiwanDengueFever", "goto next level="+3 );
					level = 3;
					county = selected.get("data_county");
					// Town is reset so the level 3 query covers the whole county.
					town = "";
					refreshList();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
					return;
				} else if ( level == 3 ) {
					android.util.Log.d ( "TaiwanDengueFever", "goto next level="+3 );
					level = 4;
					county = selected.get("data_county");
					town = selected.get("data_town");
					refreshList();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
					return;
				} else {
					return;
				}
				
				adapter.notifyDataSetChanged();
			}});
		invalidateOptionsMenu();
	}
	private void showProgress () {
		this.dismissProgress();
		progressDialog = new ProgressDialog ( Main_List_byDate.this );
		// Not cancelable, so the dialog stays until the handler's hide message calls
		// dismissProgress.
		progressDialog.setCancelable ( false );
		progressDialog.setMessage ( this.getString(R.string.please_wait) );
		progressDialog.show();
	}
	public void updateActionBar ( String text, boolean showUp ) {
		final ActionBar ab = this.getSupportActionBar();
		// Without a support action bar the title and up arrow are left as they are.
		if ( ab == null ) return;
		ab.setDisplayShowTitleEnabled ( true );
		ab.setDisplayShowHomeEnabled ( true );
		if ( showUp ) ab.setDisplayHomeAsUpEnabled ( true );
		else ab.setDisplayHomeAsUpEnabled ( false );
		ab.setTitle ( text );
		this.invalidateOptionsMenu();
	}
	@Override
	public void onBackPressed() {
		// Back walks up one level instead of closing, until goBack reaches -1.
		this.goBack();
	}
	@Override
	public void onConfigurationChanged ( Configuration newConfig ) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Created with the activity and handed to DataCache and IncidenceTask, so their messages reach
	 * this activity.
	 */
	final private MessageHandler handler = new MessageHandler ();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView ( R.layout.activity_main_list );
		// Without cached records the list stays empty until the update reports a type 1 data set
		// to the handler.
		if ( DataCache.getRecords() == null )
			DataCache.tryStartUpdate ( this, handler, false );
		else {
			refreshList ();
		}
		AdManager.setupBannerAd ( this, false, true );
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_list, menu);
		updateMenuItems ( menu );
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onDestroy () {
		super.onDestroy();
		// Empties the map so its rows are dropped along with the activity.
		if ( data != null ) {
			data.clear();
			data = null;
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() ) {
		case R.id.action_back:
		// The up arrow and the back item both move one level up.
		case android.R.id.home:
			this.goBack();
			break;
		case R.id.action_exit:
			setResult ( RESULT_OK );
			finish();
			break;
		case R.id.action_setting:
			Intent intent = new Intent();
			intent.setClass(this, PreferencesFromXml .class );
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.menu_change_textsize:
			synchronized ( this ) {
				// Cycles through Medium, Small, Large and back to Medium; the first pick, starting
				// from -1, gives Medium. The list is then rebuilt so the adapter gets the new
				// style.
				if ( this.textSize <= 0 || this.textSize == android.R.style.TextAppearance_Large )
					this.textSize = android.R.style.TextAppearance_Medium;
				else if ( this.textSize == android.R.style.TextAppearance_Medium )
					this.textSize = android.R.style.TextAppearance_Small;
				else if ( this.textSize == android.R.style.TextAppearance_Small )
					this.textSize = android.R.style.TextAppearance_Large;
				refreshList();
			}
			break;
		default: break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateMenuItems ( menu );
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onStart () {
		super.onStart();
	}
	@Override
	public void onStop () {
		super.onStop();
	}
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while the activity is closing are dropped, so no dialog or list
			// update targets a finishing screen.
			if ( isFinishing() ) {
				android.util.Log.e ( "TaiwanDengueFever", "bypass because this activity was finished." );
				return;
			}
			switch ( msg.what ) {
			case 9437237:
				// show the progress dialog
				Main_List_byDate.this.showProgress();
				break;
			case 9437238:
				// hide the progress dialog
				Main_List_byDate.this.dismissProgress();
				break;
			case 7340049:
				// records updated: start processing them once
				if ( DataCache.jsonProcessTask == null ) {
					DataCache.jsonProcessTask = 
							new IncidenceTask(
									Main_List_byDate.this, 
									Main_List_byDate.this.handler );
					DataCache.jsonProcessTask.execute();
				}
				break;
			case 7340083:
				// a downloaded data set of type arg2 is ready
				if ( msg.obj == null )
					return;
				// arg2 selects which DataCache type cache is replaced, and each cache is cleared
				// first. Type 0 also stores arg1 as the case total, and an unknown type is only
				// logged.
				if ( msg.arg2 == 0 ) {
					DataCache.clearCaches ( 0 );
					DataCache.setTypeCache0 ( (HashMap<String, Map<String, ?>>) msg.obj );
					DataCache.setCaseTotal ( msg.arg1 );
				}
				else if ( msg.arg2 == 1 ) {
					DataCache.clearCaches ( 1 );
					DataCache.setTypeCache1 ( (HashMap<String, Map<String, ?>>) msg.obj );
					// arg1 becomes listTotal, which every title shows. Only type 1 redraws this
					// list.
					DataCache.listTotal = msg.arg1;
					refreshList ();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else if ( msg.arg2 == 3 ) {
					DataCache.clearCaches ( 3 );
					DataCache.setTypeCache3 ( (HashMap<String, Map<String, ?>>) msg.obj );
				}
				else if ( msg.arg2 == 4 ) {
					DataCache.clearCaches ( 4 );
					DataCache.setTypeCache4 ( (HashMap<String, Map<String, ?>>) msg.obj );
				}
				else if ( msg.arg2 == 5 ) {
					DataCache.clearCaches ( 5 );
					DataCache.setTypeCache5 ( (HashMap<String, Map<String, ?>>) msg.obj );
				}
				else
					android.util.Log.e("TaiwanDengueFever", "error!");
				break;
			case 152043537:
				// show the text passed in obj
				if ( msg.obj == null )
					return;
				AppUtil.showMessage ( Main_List_byDate.this, (String) msg.obj );
				break;
			default:
				super.handleMessage ( msg );
				break;
			}
		}
	}
}
