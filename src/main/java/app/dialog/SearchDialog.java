/*
 * Collects a search query and a filter choice for the app list page and passes them to that page
 * when Search is pressed. Cancel instead resets the page's search and closes the dialog. Both
 * handlers reach the page through the host MainActivity's mainFragment, and they do nothing when
 * either the fragment or the page is null.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.ui.fragments.AppListPage;
import app.ui.fragments.MainFragment;

import com.dalnoto.smarttaskkiller.R;
import com.dalnoto.smarttaskkiller.view.MainActivity;

public class SearchDialog extends DialogFragment {

    @SuppressLint("ResourceType")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Final so the button listeners can read the text field and radio group from it when
        // clicked.
        final View layout = inflater.inflate(R.layout.appsearch_dialog, null);
        builder.setIcon(android.R.drawable.ic_menu_search);
        builder.setTitle(R.string.applist_search_title);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.search_go,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The query is passed as typed, with no trimming, so an empty field sends
                        // an empty string.
                        String query = ((EditText) layout
                                .findViewById(R.id.appsearch_edittext)).getText()
                                .toString();
                        RadioGroup radios = ((RadioGroup) layout
                                .findViewById(R.id.appsearch_filter));
                        // 0 when neither filter radio or another one is checked; 1 for
                        // appsearch_filter_kill and 2 for appsearch_filter_notkill, so checking
                        // appsearch_filter_notkill gives 2.
                        int filter = 0;
                        if (radios.getCheckedRadioButtonId() == R.id.appsearch_filter_kill) {
                            filter = 1;
                        } else if (radios.getCheckedRadioButtonId() == R.id.appsearch_filter_notkill) {
                            filter = 2;
                        }
                        // The cast requires the dialog to be hosted by MainActivity.
                        MainActivity activity =
                                ((MainActivity) getActivity());
                        MainFragment mainFragment = activity.mainFragment;
                        if (mainFragment != null) {
                            AppListPage processListFragment =
                                    mainFragment.getProcessListFragment();
                            if (processListFragment != null) {
                                // The dialog closes on its own after this positive button, as
                                // AlertDialog buttons dismiss by default.
                                processListFragment.updateSearch(query, filter);
                            }
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity activity =
                                ((MainActivity) getActivity());
                        MainFragment mainFragment = activity.mainFragment;
                        if (mainFragment != null) {
                            AppListPage processListFragment =
                                    mainFragment.getProcessListFragment();
                            if (processListFragment != null) {
                                // Cancelling also calls the page's resetSearch instead of only
                                // closing the dialog.
                                processListFragment.resetSearch();
                            }
                        }
                        dismiss();
                    }
                });

        return builder.create();
    }

}
