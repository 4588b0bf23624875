/*
 * Shows the kill log as a list of memory changes with their times, coloured by kill mode. The host
 * activity supplies the records through KillRecordSource and hears about row clicks through
 * OnLogSelectedListener; both are captured in onAttach before onCreate loads the records into the
 * adapter. On each resume the newest kill_log row is compared with the first loaded record, and
 * when they differ the activity reloads its records and the adapter is refreshed. Each row shows
 * used or free percentages before and after the kill, chosen by the numtext_type preference. A row
 * click passes the record's created time to the listener.
 */
package app.ui.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.database.KillLogHelper;
import app.model.KillRecord;

import com.dalnoto.smarttaskkiller.R;
import com.dalnoto.smarttaskkiller.view.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * List of kill log entries. The host activity must supply both the selection callback and the log
 * data.
 */
public class KillLogPage extends ListFragment  {
	
	/**
	 * Set on each row click, saved in onSaveInstanceState and restored in onViewCreated.
	 */
	public int activatedPosition = ListView.INVALID_POSITION;
	/**
	 * The no-op default makes selections after onDetach harmless.
	 */
	public OnLogSelectedListener listener = DEFAULT_LISTENER;
	/**
	 * A shared static instance whose onLogSelected does nothing; both the field default and
	 * onDetach use it.
	 */
	public static OnLogSelectedListener DEFAULT_LISTENER = new OnLogSelectedListener() {
		@Override
		public void onLogSelected(long created) {
		}
	};
	public LogAdapter adapter;
	/**
	 * Read in onCreate and on every row click, so both need onAttach to have run first.
	 */
	public KillRecord.KillRecordSource logDataHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(KillLogPage.class.getName(), "onCreate");
		// Relies on onAttach having set logDataHolder, which runs before onCreate.
		List<KillRecord> logs = logDataHolder.load();
		// Logs true when load() returned null.
		Log.d(KillLogPage.class.getName(), "logDataHolder:logs=" + (logs == null));
		// LogAdapter keeps the returned list as logs and reads rows from it, so a later reload
		// shows only if it changes that same list.
		adapter = new LogAdapter(getActivity(),
				android.R.layout.simple_list_item_activated_1, logs);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(KillLogPage.class.getName(), "onCreateView");
		View view = inflater.inflate(R.layout.loglist_fragment,
				container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(KillLogPage.class.getName(), "onViewCreated");
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("activated_position")) {
			int position = savedInstanceState.getInt("activated_position");
			// -1 is ListView.INVALID_POSITION and clears the row that was activated before.
			if (position == -1) {
				getListView().setItemChecked(activatedPosition, false);
			} else {
				getListView().setItemChecked(position, true);
			}
			activatedPosition = position;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(KillLogPage.class.getName(), "onActivityCreated");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(KillLogPage.class.getName(), "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(KillLogPage.class.getName(), "onResume");
		// Throws ClassCastException in any other host activity, because killRecords and
		// loadKillRecords are read from MainActivity directly.
		MainActivity activity = (MainActivity) getActivity();
		// When records are already loaded, they are reloaded only if there is a database row and
		// the list is empty or its first record has another created time than the newest row. With
		// no database row nothing is reloaded. A null record list always reloads.
		if (activity.killRecords != null) {
			// A new helper on each resume still returns the one connection that KillLogHelper
			// keeps in its static field.
			SQLiteOpenHelper loghelper = new KillLogHelper(activity);
			SQLiteDatabase db = loghelper.getWritableDatabase();
			// Fetches only the newest row, ordered by created descending with a limit of 1.
			Cursor cursor = db.query("kill_log", new String[] {
					"total_mem", "before_mem",
					"after_mem", "mode",
					"created" }, "", null, null, null,
					"created DESC", "1");
			// moveToFirst returns false on an empty result, and the getCount check below handles
			// that case.
			cursor.moveToFirst();
			KillRecord lastLog = null;
			if (cursor.getCount() > 0) {
				// The column indexes follow the projection order, from 0 for total_mem to 4 for
				// created.
				lastLog = new KillRecord(cursor.getLong(0), cursor.getLong(1),
						cursor.getLong(2), cursor.getInt(3), cursor.getLong(4));
			}
			// The cursor is closed on every path before the comparison, including the early
			// return.
			cursor.close();
			boolean needreload = false;
			if (lastLog != null) {
				// Only element 0 is compared, so new rows are noticed when killRecords has the
				// newest record first. With the newest row at created 1700 and
				// killRecords.get(0).created at 1650, needreload becomes true.
				if (activity.killRecords.isEmpty() || lastLog.created != activity.killRecords.get(0).created) {
					needreload = true;
				}
			}
			if (!needreload) {
				return;
			}
		}
		// records not loaded yet or newer log in the database
		activity.loadKillRecords();
		// Refreshes the rows from the adapter's own list, so the new records appear only if
		// loadKillRecords changed that list.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(KillLogPage.class.getName(), "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(KillLogPage.class.getName(), "onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(KillLogPage.class.getName(), "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(KillLogPage.class.getName(), "onDestroy");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(KillLogPage.class.getName(), "onAttach");
		if (!(activity instanceof OnLogSelectedListener)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
		this.listener = (OnLogSelectedListener) activity;
		// Not type-checked. An activity that does not implement KillRecord.KillRecordSource makes
		// this cast throw ClassCastException.
		this.logDataHolder = (KillRecord.KillRecordSource) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(KillLogPage.class.getName(), "onDetach");
		// logDataHolder keeps pointing at the old activity after detach.
		this.listener = DEFAULT_LISTENER;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
		// Stored so that onSaveInstanceState can save the clicked row.
		activatedPosition = position;
		List<KillRecord> logs = logDataHolder.load();
		// position indexes a fresh load(), so its order must match the list given to the adapter.
		KillRecord log = logs.get(position);
		// Only the record's created time, in seconds, reaches the listener.
		listener.onLogSelected(log.created);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(KillLogPage.class.getName(), "onSaveInstanceState");
		// Nothing is saved when no row is activated, so the restore in onViewCreated is skipped
		// then.
		if (activatedPosition != ListView.INVALID_POSITION) {
			outState.putInt("activated_position", activatedPosition);
		}
	}

	/**
	 * Builds one row per record from the list onCreate passes in, with text and colour chosen by
	 * mode and by the numtext_type preference.
	 */
	public class LogAdapter extends ArrayAdapter<KillRecord> {

		public Context context;
		public List<KillRecord> logs;
		public LayoutInflater inflater;

		public LogAdapter(Context context, int i, List<KillRecord> objects) {
			super(context, i, objects);
			this.context = context;
			this.logs = objects;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Reuses the recycled row when one is given.
			if (convertView == null) {
				view = inflater.inflate(R.layout.loglist_row, null);
			} else {
				view = convertView;
			}
			// logs is the same list given to the ArrayAdapter superclass, so position stays within
			// its size.
			KillRecord log = logs.get(position);
			if (log != null) {
				TextView memRow = (TextView) view.findViewById(R.id.mem_row);
				String manualStr = "";
				Context c = context;
				// Modes 0, 1 and 2 map to manual, auto and quick. Any other mode shows no label
				// and keeps the black color below.
				if (log.mode == 0) {
					manualStr = "[" + c.getString(R.string.log_mode_manual)
							+ "]";
				}
				String autoStr = "";
				if (log.mode == 1) {
					autoStr = "[" + c.getString(R.string.log_mode_auto) + "]";
				}
				String quickStr = "";
				if (log.mode == 2) {
					quickStr = "[" + c.getString(R.string.log_mode_quick)
							+ "]";
				}

				String freePercent;
				String freeKillPercent;
				String usedPercent;
				String usedKillPercent;

				// The preference is read for every row, so a change to numtext_type shows on the
				// next bind without recreating the adapter.
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(c);
				// Any value other than "used", including an unknown one, selects the free display.
				String numTypeStr = prefs.getString("numtext_type", "used");

				if (numTypeStr.equals("used")) {
					// beforeMem and afterMem are turned into percentages of totalMem. With
					// totalMem 2000 and beforeMem 500 this shows 75% used here and 25% in the free
					// branch.
					usedPercent = (int) (100 - (100 * log.beforeMem)
							/ log.totalMem) + "%";
					// The long division truncates before the int cast: afterMem 333 of totalMem
					// 1000 gives 100 - 33 = 67%.
					usedKillPercent = (int) (100 - (100 * log.afterMem)
							/ log.totalMem) + "%";
					// A negative afterMem stands for an unknown result and is shown as such
					// instead of a percentage.
					if (log.afterMem < 0) {
						usedKillPercent = "("
								+ c.getString(R.string.log_row_unknown) + ")";
					}
					usedPercent = c.getString(R.string.mem_usedPercent) + " "
							+ usedPercent + " -> " + usedKillPercent;
					memRow.setText(manualStr + autoStr + quickStr + " "
							+ usedPercent);
				} else {
					freePercent = (int) ((100 * log.beforeMem) / log.totalMem)
							+ "%";
					// afterMem 1500 of totalMem 2000 gives 150000 / 2000 = 75% free after the
					// kill.
					freeKillPercent = (int) ((100 * log.afterMem) / log.totalMem)
							+ "%";
					if (log.afterMem < 0) {
						freeKillPercent = "("
								+ c.getString(R.string.log_row_unknown) + ")";
					}
					freePercent = c.getString(R.string.mem_freePercent) + " "
							+ freePercent + " -> " + freeKillPercent;
					memRow.setText(manualStr + autoStr + quickStr + " "
							+ freePercent);
				}
				TextView dateRow = (TextView) view.findViewById(R.id.date_row);
				String killTimeStr = "";
				// created is in seconds, hence the factor of 1000. A value of 0 or less leaves the
				// date blank.
				if (log.created > 0) {
					// A new formatter is made for each row and uses the device's default locale
					// and time zone.
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					killTimeStr = format.format(new Date(log.created * 1000));
				}
				dateRow.setText(killTimeStr);
				// Each mode test overwrites color on its own; only one can match, so the order of
				// the three ifs does not matter.
				int color = Color.BLACK;
				if (log.mode == 0) {
					color = Color.rgb(66, 66, 66);
				}
				if (log.mode == 2) {
					color = Color.rgb(13, 71, 161);
				}
				if (log.mode == 1) {
					color = Color.rgb(150, 150, 150);
				}
				memRow.setTextColor(color);
				dateRow.setTextColor(color);
			}
			return view;
		}
	}

	/**
	 * Callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface OnLogSelectedListener {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onLogSelected(long created);
	}

	/**
	 * The list's empty view must exist and be a TextView. Otherwise the cast or the call fails.
	 */
	@Override
	public void setEmptyText(CharSequence emptyText) {
		((TextView) getListView().getEmptyView()).setText(emptyText);
	}
}
