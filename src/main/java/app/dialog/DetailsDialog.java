/*
 * Shows memory details in a dialog: a free-memory percentage first, then one line per memory-info
 * entry with its size formatted. Values from Utils.readMemInfo are treated as kilobytes.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import support.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class DetailsDialog extends DialogFragment {

    @SuppressLint("ResourceType")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        HashMap<String, Integer> memInfo = Utils.readMemInfo();
        StringBuilder rateText = new StringBuilder("free(rate) : ");
        // Scaling by 10000 and truncating keeps two decimals: free 500000 of memtotal 2000000
        // gives 2500, shown as 25.0%.
        int i = (int) (memInfo.get("free") * 100d * 100d / memInfo.get("memtotal"));
        double d = i / 100d;
        String text = rateText.append(d).append("%\n")
                .toString();
        // Lines follow the HashMap's iteration order, not a sorted order.
        for (Map.Entry<String, Integer> entry : memInfo.entrySet()) {
            text = new StringBuilder(text)
                    .append(entry.getKey()).append(" : ")
                    .append(Utils.formatSize(entry.getValue() * 1024L))
                    .append("\n")
                    .toString();
        }

        builder.setTitle("詳細");
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        return builder.create();
    }

}
