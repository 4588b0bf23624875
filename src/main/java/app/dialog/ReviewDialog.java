/*
 * Asks the user to rate the app, using three buttons from the inflated layout rather than builder
 * buttons. Each button records its choice in the default shared preferences under "user_reviewed":
 * 3 after opening the store page, 1 on cancel together with a skip time, and 2 on never. Because
 * these buttons are not the builder's, each handler must call dismiss() itself.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.fragments.KillPage;
import app.ui.fragments.MainFragment;

import com.dalnoto.smarttaskkiller.R;
import com.dalnoto.smarttaskkiller.view.MainActivity;

public class ReviewDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.review_title);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.review_dialog, null);

        TextView text = ((TextView) layout.findViewById(R.id.review_text));
        // The string resource is read as HTML, so its markup becomes styled text.
        Spanned htmlSpan = Html.fromHtml(getActivity().getString(R.string.review_body));
        text.setText(htmlSpan);

        Button okButton = ((Button) layout.findViewById(R.id.review_button_ok));
        okButton.setText(R.string.review_button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Requires the host to be MainActivity; only its package name is used here.
                MainActivity activity = ((MainActivity) getActivity());
                try {
                    Log.d(getClass().getName(), "startActivity=market://details?id=" + activity.getPackageName());
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(new StringBuilder("http://play.google.com/store/apps/details?id=")
                                    .append(activity.getPackageName()).toString())));
                }

                // update : user_reviewed
                long currentTime = System.currentTimeMillis() / 1000L;
                // Times are stored as Unix seconds, dividing the millisecond clock by 1000.
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("user_reviewed", 3);
                editor.putLong("user_reviewed_time", currentTime);
                // commit() writes synchronously on this thread, so the stored choice is in place
                // before the dialog closes.
                editor.commit();

                // fetch the first page of the pager after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            MainFragment mainFragment = ((MainActivity) getActivity()).mainFragment;
                            if (mainFragment != null) {
                                KillPage resultFragment = (KillPage) mainFragment.adapter.getFragment(mainFragment.viewPager, 0);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }, 1000);

                // Dismissal does not wait for the delayed task, which runs about one second later.
                dismiss();
            }
        });

        Button cancelButton = ((Button) layout.findViewById(R.id.review_button_cancel));
        cancelButton.setText(R.string.review_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // update : user_review_skiptime
                long currentTime = System.currentTimeMillis() / 1000L;
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                // Cancel stores 1 and its own timestamp key, user_review_skiptime, leaving
                // user_reviewed_time untouched.
                editor.putInt("user_reviewed", 1);
                editor.putLong("user_review_skiptime", currentTime);
                editor.commit();
                dismiss();
            }
        });

        // Each button's label is set in code from string resources, overriding any text in the
        // layout.
        Button neverButton = ((Button) layout.findViewById(R.id.review_button_never));
        neverButton.setText(R.string.review_button_never);
        neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // update : user_reviewed
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                // Never stores 2 with no timestamp.
                editor.putInt("user_reviewed", 2);
                editor.commit();
                dismiss();
            }
        });

        // The layout supplies all the buttons, so the builder gets no button of its own.
        builder.setView(layout);
        return builder.create();
    }

}
