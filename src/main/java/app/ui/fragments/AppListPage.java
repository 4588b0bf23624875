/*
 * Shows process groups as a checkable list, with a summary line that counts the kill targets. The
 * Application supplies the groups and receives each toggle. processes is one list shared with the
 * adapter; updateSearch and sortBy refill or reorder it in place and then notify the adapter.
 * onAttach must run first to set appRepository, onCreate loads, sorts and binds the list, and
 * onViewCreated finds the summary view before the first updateSummary. A click toggles a group's
 * killTarget, and a long press opens the system app-details screen for its package.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnoto.smarttaskkiller.R;

import app.model.AppInfo;
import app.model.ProcessGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Checkable list of process groups, where a row's checkbox mirrors ProcessGroup.killTarget. The
 * hosting Application must implement both KillTargetListener and ProcessGroupSource.
 */
public class AppListPage extends ListFragment {

    /**
     * Receives the package name and the new killTarget value after each row toggle.
     */
    public static interface KillTargetListener {
        void onItemChecked(String fullname, boolean checked);
    }
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	
    /**
     * Created in onCreate around processes; it is null before that, which is why updateSearch and
     * sortBy check it.
     */
    public AppAdapter adapter;
    public ProcessGroup.ProcessGroupSource appRepository;
    /**
     * Set in onCreate to the list getAllGroups returns, then reordered and refilled in place.
     */
    public List<ProcessGroup> processes;
    /**
     * Maps a package name to a title; filled from preferences in onCreate and used when a group's
     * own title is empty.
     */
    public HashMap<String, String> savedTitles;
    public TextView summaryView;
    /**
     * Written only when onViewCreated restores it from the bundle. Clicks do not change it, so
     * onSaveInstanceState saves only a position that was restored earlier.
     */
    public int activatedPosition = ListView.INVALID_POSITION;

    /**
     * Used before onAttach and after onDetach, so onListItemClick never needs a null check.
     */
    public static KillTargetListener NO_OP_LISTENER = new KillTargetListener() {
        @Override
        public void onItemChecked(String fullname, boolean checked) {
            // no-op
        }
    };
    public KillTargetListener listener = NO_OP_LISTENER;



    /**
     * Refills processes in place. s matches a case-sensitive substring of the package name or title. mask
     * 1 keeps only checked groups and mask 2 only unchecked ones. Any other positive mask keeps
     * nothing, and a mask of 0 or less does not filter. For example, ("cam", 1) keeps checked
     * groups whose package name or title contains "cam".
     */
    public void updateSearch(String s, int mask) {

        Log.d(AppListPage.class.getName(), "updateSearch()");
        // If onCreate has not set processes yet, the running-groups list becomes the target; its
        // contents are cleared at once, so only the list object is used.
        if(processes == null) {
            processes = appRepository.getRunningGroups();
        }
        // Cleared in place because the adapter holds this same list reference. Assigning a new
        // list would leave the adapter showing the old one.
        processes.clear();
        // Four cases by which filters are active: text and mask, text only, mask only, or neither.
        // Each one scans getAllGroups in that list's order, so the result does not keep an earlier
        // sortBy order.
        if (s != null && s.length() > 0 && mask > 0) {
            Log.d(AppListPage.class.getName(), "1");
            for (ProcessGroup process : appRepository.getAllGroups()) {
                if(process.getPackageName().contains(s) || process.getTitle().contains(s)) {
                    if( (mask == 1 && process.killTarget)
                            || (mask == 2 && !process.killTarget) ) {
                        processes.add(process);
                    }
                }
            }
        } else if (s != null && s.length() > 0) {
            Log.d(AppListPage.class.getName(), "2");
            for(ProcessGroup process : appRepository.getAllGroups()) {
                if(process.getPackageName().contains(s) || process.getTitle().contains(s)) {
                    processes.add(process);
                }
            }
        } else if(mask > 0) {
            Log.d(AppListPage.class.getName(), "3");
            for(ProcessGroup process : appRepository.getAllGroups()) {
                if( (mask == 1 && process.killTarget)
                        || (mask == 2 && !process.killTarget) ) {
                    processes.add(process);
                }
            }
        } else {
            Log.d(AppListPage.class.getName(), "4");
            processes.addAll(appRepository.getAllGroups());
        }
        // The null check lets a search run before onCreate builds the adapter; the filtered list
        // is shown once the adapter exists.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

	@Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// Toggles killTarget and sets the row checkbox directly, so no adapter refresh is needed.
		ProcessGroup process = (ProcessGroup) getListView().getItemAtPosition(position);
		boolean oldvalue = process.killTarget;
		boolean newvalue = !oldvalue;
		CheckBox checkbox = ((CheckBox) view.findViewById(R.id.row_checkbox));
		checkbox.setChecked(newvalue);
		process.killTarget = newvalue;
		// Recounts through appRepository, so the summary shows this toggle only if the repository
		// returns this same ProcessGroup object.
		updateSummary();
		// The listener is told last, and it gets the package name rather than the title.
		listener.onItemChecked(process.getPackageName(), newvalue);
	}
	
	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		Log.d(AppListPage.class.getName(), "onViewCreated");
		
		if (bundle != null && bundle.containsKey(STATE_ACTIVATED_POSITION)) {
			// Restore the previously serialized activated item position.
			int position = bundle.getInt(STATE_ACTIVATED_POSITION);
			if(position == ListView.INVALID_POSITION) {
				// An invalid saved position unchecks the row recorded in activatedPosition instead
				// of checking a new one.
				getListView().setItemChecked(activatedPosition, false);
			} else {
				getListView().setItemChecked(position, true);
			}
			activatedPosition = position;
		}
		
		summaryView = (TextView) view.findViewById(R.id.first_line_view);
		// Must run after summaryView is found, because updateSummary writes to it.
		updateSummary();
	}

    /**
     * A null text and mask 0 take the no-filter branch, so processes again holds every group from
     * getAllGroups.
     */
    public void resetSearch() {
        updateSearch(null, 0);
    }

    /**
     * Sorts in place. Mode 0 puts the latest update first, 1 the oldest first, 2 orders titles
     * A-Z and 3 Z-A. Any other mode leaves the order unchanged.
     */
    public void sortBy(int mode) {
        // Same fallback as updateSearch, but here the running groups are kept and sorted.
        if(processes == null) {
            processes = appRepository.getRunningGroups();
        }
        if(mode == 0) {
            Collections.sort(processes, new Comparator<ProcessGroup>() {
                @Override
                public int compare(ProcessGroup p1, ProcessGroup p2) {
                    // The arguments are swapped so the larger lastUpdateSec comes first: 300 sorts
                    // before 200.
                    return Long.compare(p2.lastUpdateSec, p1.lastUpdateSec);
                }
            });
        } else if(mode == 1) {
            Collections.sort(processes, new Comparator<ProcessGroup>() {
                @Override
                public int compare(ProcessGroup p1, ProcessGroup p2) {
                    return Long.compare(p1.lastUpdateSec, p2.lastUpdateSec);
                }
            });
        } else if(mode == 2) {
            Collections.sort(processes, new Comparator<ProcessGroup>() {
                @Override
                public int compare(ProcessGroup p1, ProcessGroup p2) {
                    // String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
                    return p1.getTitle().compareTo(p2.getTitle());
                }
            });
        } else if(mode == 3) {
            Collections.sort(processes, new Comparator<ProcessGroup>() {
                @Override
                public int compare(ProcessGroup p1, ProcessGroup p2) {
                    // Negating the A-Z result gives Z-A, which is the same case-sensitive order
                    // turned around.
                    return -p1.getTitle().compareTo(p2.getTitle());
                }
            });
        }
        // sortBy(0) in onCreate runs before the adapter exists, and this null check allows that.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Both counts come from appRepository on every call, not from the filtered processes, so a
     * search does not change the summary.
     */
    public void updateSummary() {
        // Shows the getGroups(true) count over the getGroups(false) count, for example "3/12".
        int killSize = appRepository.getGroups(true).size();
        summaryView.setText(killSize + "/" + appRepository.getGroups(false).size());
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(AppListPage.class.getName(), "onActivityCreated");
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            @SuppressLint("WrongConstant")
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's group supplies the package name for the details screen.
                ProcessGroup process = (ProcessGroup) getListView().getItemAtPosition(position);
                try {
                    // Opens the system app-details screen for the group's package. If that
                    // activity does not exist, a toast is shown instead.
                    ComponentName cn = ComponentName.unflattenFromString("com.android.settings/.applications.InstalledAppDetails");
                    Intent mIntent = new Intent(Intent.ACTION_MAIN, null);
                    mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    mIntent.setComponent(cn);
                    mIntent.setData(Uri.fromParts("package", process.getPackageName(), null));
                    // NEW_TASK starts the settings screen in a task of its own.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(mIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
                }
                // Returning true consumes the long press, so the click handler does not also
                // toggle the row.
                return true;
            }
        });
	}
	
	/**
	 * appRepository has to be set here because onCreate reads it right after attach.
	 */
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(AppListPage.class.getName(), "onAttach");
		// Throws ClassCastException if the Application does not implement both interfaces.
		listener = (KillTargetListener)activity.getApplication();
		appRepository = (ProcessGroup.ProcessGroupSource)activity.getApplication();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(AppListPage.class.getName(), "onCreate");

        savedTitles = new HashMap<>();
        // Reads the package name/title pairs saved by AppLoadTask. Entries without "<:>" are skipped.
        Set<String> names = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet("temp_typical_name", null);
        if (names != null) {
            for (String name : names) {
                // A limit of 2 keeps any later "<:>" inside the title, so "a<:>b<:>c" maps a to
                // "b<:>c".
                String[] split = name.split("<:>", 2);
                if (split.length == 2) {
                    savedTitles.put(split[0], split[1]);
                }
            }
        }

		// The first list holds all groups, not only the running ones.
		processes = appRepository.getAllGroups();
        // Sorts before the adapter is created, so the first display shows the newest groups first.
        sortBy(0);
        // The adapter shares processes, so in-place changes appear after notifyDataSetChanged.
        adapter = new AppAdapter(getActivity(), android.R.layout.simple_list_item_activated_1, processes);
        setListAdapter(adapter);
	}
	
	/**
	 * attachToRoot is false because the fragment framework adds the returned view to the
	 * container.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(AppListPage.class.getName(), "onCreateView");
		return inflater.inflate(R.layout.applist_fragment, container, false);
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		Log.d(AppListPage.class.getName(), "onDestroy");
	}
	
	@Override
    public void onDestroyView() {
		super.onDestroyView();
		Log.d(AppListPage.class.getName(), "onDestroyView");
	}
	
	@Override
    public void onDetach() {
		super.onDetach();
		Log.d(AppListPage.class.getName(), "onDetach");
		// Only the listener is reset; appRepository keeps the old Application reference.
		listener = NO_OP_LISTENER;
	}
	
	@Override
    public void onPause() {
		super.onPause();
		Log.d(AppListPage.class.getName(), "onPause");
	}
	
	@Override
    public void onResume() {
		super.onResume();
		Log.d(AppListPage.class.getName(), "onResume");
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(AppListPage.class.getName(), "onSaveInstanceState");
		
		// The position is saved only when it is valid. onViewCreated restores it only when the key
		// is present.
		if (activatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
		}
	}
	
	@Override
    public void onStart() {
		super.onStart();
		Log.d(AppListPage.class.getName(), "onStart");
	}
	
	@Override
    public void onStop() {
		super.onStop();
		Log.d(AppListPage.class.getName(), "onStop");
	}
	
	/**
	 * Row adapter over the shared processes list; items is that same reference, so getView sees
	 * changes made in place.
	 */
	public class AppAdapter extends ArrayAdapter<ProcessGroup> {

	    public Context context;  
		public List<ProcessGroup> items;  
		public LayoutInflater inflater;  
		    
		public AppAdapter(Context context, int textViewResourceId, List<ProcessGroup> items){  
		    super(context, textViewResourceId, items);  
		    this.context = context;  
		    this.items = items;  
		    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}  
		      
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {  
		    View view = convertView;  
		    // For a non-null group, the name, title, icon and checkbox below are all rewritten, so
		    // a recycled row keeps nothing from its previous group.
		    if(view == null)  
		        view = inflater.inflate(R.layout.applist_row, null);
		      
		    ProcessGroup process = items.get(position);
		    if(process != null) {  
		    	((TextView)view.findViewById(R.id.row_processname)).setText(process.getPackageName());
                TextView appNameView = (TextView) view.findViewById(R.id.row_appname);
                String title = process.getTitle();
                // An empty title falls back to the name saved by AppLoadTask. If the package has no
                // saved entry, the lookup returns null.
                if(title.length() == 0) {
                    title = savedTitles.get(process.getPackageName());
                }
		        appNameView.setText(title);
		    
		    	ImageView icon = (ImageView) view.findViewById(R.id.row_icon);
			    Drawable drawable = null;
			    // Groups with the system uid always get the default icon. Other groups use the first app
			    // that has a loaded icon.
			    if(process.uid != Process.SYSTEM_UID) {
                    // The apps values are scanned in the map's iteration order, so when several
                    // apps have icons, that order decides which icon is shown.
                    for(AppInfo appInfo : process.apps.values()) {
                        if(appInfo.icon != null) {
                            drawable = appInfo.icon;
                            break;
                        }
                    }
			    }
			    // system uid or no app icon found: use the default icon
			    if(drawable == null) {
			        drawable = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
			    }
			    icon.setImageDrawable(drawable);

                ((CheckBox)view.findViewById(R.id.row_checkbox)).setChecked(process.killTarget);
		    }
		    return view;  
		}
	}
}
