/*
 * Shows every entry of the default shared preferences as "key:value" lines sorted by key. OK
 * closes the dialog, and a "review" button swaps this dialog for ReviewDialog.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DebugDialog extends DialogFragment {

    @SuppressLint("ResourceType")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        List<String> list = new LinkedList<>(pref.getAll().keySet());
        // Natural String order, so keys sort by character code and uppercase letters come before
        // lowercase ones.
        Collections.sort(list);
        String text = "";
        for (String key : list) {
            // String.valueOf renders any stored type, including string sets, as text.
            String value = String.valueOf(pref.getAll().get(key));
            // Long values are cut to 20 characters plus "...", so a 25-character value shows its
            // first 20 characters followed by the dots.
            if (value.length() > 20) {
                value = value.substring(0, 20) + "...";
            }
            text += key + ":" + value + "\n";
        }
        builder.setTitle("debug");
        builder.setMessage(text);
        builder.setNeutralButton("review", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ReviewDialog is shown before this one is dismissed.
                new ReviewDialog().show(getFragmentManager(), "review");
                dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        return builder.create();
    }

}
