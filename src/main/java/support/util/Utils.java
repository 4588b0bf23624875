/*
 * Stateless static helpers. formatSize produces the number-and-unit text that the kill screen
 * splits on its space. readMemInfo parses /proc/meminfo into a map with a derived free total. The
 * intent builders tag MainActivity or QuickKillActivity intents with a source extra, and kill
 * intents also get the resume-kill flag and a creation time. Failures are logged through logError.
 */
package support.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalnoto.smarttaskkiller.R;
import com.dalnoto.smarttaskkiller.view.MainActivity;
import com.dalnoto.smarttaskkiller.view.QuickKillActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shared helpers: memory sizes as text, /proc/meminfo, the intents that open the app and the error
 * log.
 */
public class Utils {

    public static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * A byte count as "number unit" with exactly one space, e.g. 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        double value = bytes;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB. So 1,572,864 gives 1.5
        // MB, and very large counts stay in TB, for example 2048.0 TB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes show as a whole number, for example 1023 B. Locale.US keeps a dot as the
        // decimal mark, so no locale adds a second space or a comma.
        String number = unit == 0 ? String.valueOf(bytes) : String.format(Locale.US, "%.1f", value);
        return number + " " + UNITS[unit];
    }

    /**
     * The /proc/meminfo figures in kB, keyed by their lower-case names (memtotal, memfree, ...),
     * plus "free": memfree, buffers and cached together.
     */
    public static HashMap<String, Integer> readMemInfo() {
        HashMap<String, Integer> memInfo = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(":");
                // Lines that do not split into exactly two parts around a colon are skipped.
                if (parts.length != 2) continue;
                try {
                    // Locale.US lower-casing turns MemTotal into memtotal on any device locale.
                    memInfo.put(parts[0].trim().toLowerCase(Locale.US),
                            Integer.parseInt(parts[1].replace("kB", "").trim()));
                } catch (NumberFormatException e) {
                    // figures too large for an int are left out
                }
            }
        } catch (IOException e) {
            logError("/proc/meminfo", e);
        }
        // Missing keys count as 0, so if the file cannot be read the map holds only free with the
        // value 0.
        int free = 0;
        for (String key : new String[]{"memfree", "buffers", "cached"}) {
            Integer value = memInfo.get(key);
            free += value == null ? 0 : value;
        }
        memInfo.put("free", free);
        return memInfo;
    }

    /**
     * Opens the main screen and kills once.
     */
    public static Intent createKillIntent(String source, Context context) {
        Intent intent = createIntent(source, context);
        intent.putExtra(MainActivity.EXTRA_RESUMEKILLFLG, 1);
        intent.putExtra("created", System.currentTimeMillis());
        return intent;
    }

    public static Intent createIntent(String source, Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("source", source);
        return intent;
    }

    public static Intent createQuickKillIntent(String source, Context context) {
        Intent intent = new Intent(context, QuickKillActivity.class);
        intent.putExtra("source", source);
        return intent;
    }

    /**
     * Asks the launcher for a home-screen shortcut to the quick-kill dialog.
     */
    public static void sendQuickKillShortcut(Context context) {
        // The shortcut opens QuickKillActivity with the source shortcut, under the launcher icon
        // and the pref_quickkill_shortcut label.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, createQuickKillIntent("shortcut", context));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.pref_quickkill_shortcut));
        context.sendBroadcast(shortcut);
    }

    public static void logError(String message, Throwable throwable) {
        Log.e(Utils.class.getName(), message, throwable);
    }
}
