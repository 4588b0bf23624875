/*
 * Builds the app's About dialog from an inflated layout showing the launcher icon and a version
 * line, with an OK button that dismisses it. Long-pressing the icon opens DebugDialog under the
 * fragment tag "debug", so that dialog is reached from here. The version values come from the
 * package manager at creation time.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnoto.smarttaskkiller.R;

public class AboutDialog extends DialogFragment {

    @SuppressLint("ResourceType")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.info_dialog, null);

        ImageView image = ((ImageView) layout.findViewById(R.id.image));
        image.setImageResource(R.mipmap.ic_launcher);
        image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new DebugDialog().show(getFragmentManager(), "debug");
                // Returning true consumes the long press, so no ordinary click handling follows
                // it.
                return true;
            }
        });

        // These defaults remain if the package lookup throws, giving "Version :  (code:0, db:1)".
        int version = 0;
        String versionName = "";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            version = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        TextView text = ((TextView) layout.findViewById(R.id.text));
        // The two flags are separate bits, so adding them equals OR-ing them; web links and email
        // addresses in the text become tappable.
        text.setAutoLinkMask(Linkify.WEB_URLS + Linkify.EMAIL_ADDRESSES);
        // For example versionName 1.2 and versionCode 12 give "Version : 1.2 (code:12, db:1)"; the
        // db part is a fixed literal.
        text.setText("Version : " + versionName + " (code:" + version + ", db:1)\n");

        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        return builder.create();
    }

}
