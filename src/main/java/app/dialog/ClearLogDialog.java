/*
 * Asks the user to confirm wiping the kill log, with a positive button that does the wipe and a
 * negative one that only closes the dialog. The wipe clears the host MainActivity's loaded log
 * first, then deletes the stored rows, then shows a long toast confirming it.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Toast;

import app.database.KillLogHelper;

import com.dalnoto.smarttaskkiller.R;
import com.dalnoto.smarttaskkiller.view.MainActivity;

public class ClearLogDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_log_delete_dialog_title);
        builder.setMessage(R.string.pref_log_delete_dialog_message);
        builder.setPositiveButton(R.string.pref_log_delete_dialog_positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // clear
                        ((MainActivity) getActivity()).load().clear();

                        SQLiteDatabase db = new KillLogHelper(getActivity())
                                .getWritableDatabase();
                        // An empty where clause makes SQLite delete every row of the kill_log
                        // table.
                        db.delete("kill_log", "", null);

                        Toast.makeText(getActivity(),
                                R.string.pref_log_delete_dialog_finish,
                                Toast.LENGTH_LONG).show();
                    }
                });
        builder.setNegativeButton(R.string.pref_log_delete_dialog_negative,
                new DialogInterface.OnClickListener() {
                    // No action is needed here; AlertDialog closes itself after any of its buttons
                    // is pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return builder.create();
    }
}
