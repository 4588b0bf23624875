/*
 * Offers four sort orders for the app list page as a list dialog, and tapping one passes its index
 * to the page's sortBy. Cancel calls the page's resetSearch and closes. Both handlers reach the
 * page through the host MainActivity's mainFragment and skip the call when the fragment or the
 * page is null.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.ui.fragments.AppListPage;
import app.ui.fragments.MainFragment;

import com.dalnoto.smarttaskkiller.R;
import com.dalnoto.smarttaskkiller.view.MainActivity;

public class SortDialog extends DialogFragment {

    @SuppressLint("ResourceType")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_menu_sort_by_size);
        builder.setTitle(R.string.applist_sort_title);
        // Item positions become the sort codes, 0 for applist_sort_updatetime_desc through 3 for
        // applist_sort_name_desc, so reordering this array changes what sortBy receives.
        builder.setItems(new CharSequence[]{
                        getString(R.string.applist_sort_updatetime_desc),
                        getString(R.string.applist_sort_updatetime_asc),
                        getString(R.string.applist_sort_name_asc),
                        getString(R.string.applist_sort_name_desc),
                },
                new DialogInterface.OnClickListener() {
                    // which is the tapped item's index, 0 to 3; tapping an item also closes the
                    // dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity activity =
                                (MainActivity) getActivity();
                                MainFragment mainFragment = activity.mainFragment;
                        if (mainFragment != null) {
                            AppListPage processListFragment =
                                    mainFragment.getProcessListFragment();
                            if (processListFragment != null) {
                                // The index goes through unchanged, so tapping the third label
                                // passes 2.
                                processListFragment.sortBy(which);
                            }
                        }
                    }
                });

        // Cancel acts on the search state rather than the sort, by calling resetSearch.
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast requires the host activity to be MainActivity.
                        MainActivity activity =
                                ((MainActivity) getActivity());
                        MainFragment mainFragment = activity.mainFragment;
                        if (mainFragment != null) {
                            AppListPage processListFragment =
                                    mainFragment.getProcessListFragment();
                            if (processListFragment != null) {
                                processListFragment.resetSearch();
                            }
                        }
                        dismiss();
                    }
                });
        return builder.create();
    }
}
