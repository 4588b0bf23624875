/*
 * Turns each ACTION_BATTERY_CHANGED broadcast into public fields and debug log lines. The raw
 * level is rescaled to a percentage, clamped, and raised to 100 when the battery is full. The
 * status, health and plug codes are mapped to readable labels for the log only. Broadcasts with
 * any other action change nothing.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

/**
 * Holds the values from the last ACTION_BATTERY_CHANGED broadcast this instance received. Any int
 * extra that is missing reads as 0.
 */
public class BatteryReceiver extends BroadcastReceiver {

    /**
     * Holds a percentage from 0 to 100 after onReceive rescales it, not the raw EXTRA_LEVEL value.
     */
    public int level;
    public int health;
    /**
     * The only String field; it becomes null when the broadcast has no technology extra, and that
     * value is then passed to Log.d.
     */
    public String technology;
    public int temperature;
    public int voltage;
    public int plugged;
    public int status;

    public BatteryReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent returns before the action is read or any field changes.
        if (context == null || intent == null) return;
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            // scale, icon_small and present are read only for logging and are not kept in fields.
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            int icon_small = intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);

            // present defaults to false when the extra is absent.
            boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);


            /*
             * To get capacity, adjust level value on 0-100 scale
             */
            if (scale != 100) {
                // Integer division truncates, so level 149 on scale 200 gives 14900 / 200 = 74.
                // With scale 100 this step is skipped and level is used as read.
                level = level * 100 / scale;
            }
            // Clamps the result to 0-100 so that the FULL check below and the log only ever see a
            // percentage.
            if (level < 0) {
                level = 0;
            } else if (level > 100) {
                level = 100;
            }
            // Reports a full battery whose scaled level truncated to 98 or 99 as exactly 100.
            if (status == BatteryManager.BATTERY_STATUS_FULL && level >= 98) {
                level = 100;
            }

            // Status codes without a case here keep the empty string, and that empty string is
            // what gets logged.
            String statusString = "";
            // The label is used only in the log; the status field keeps the raw code.
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    statusString = "CHARGING";
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    statusString = "DISCHARGING";
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    statusString = "NOT CHARGING";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    statusString = "FULL";
                    break;
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    statusString = "UNKNOWN";
                    break;
            }

            String healthString = "";
            // An unlisted health code logs an empty string, while the health field keeps the raw
            // value.
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    healthString = "GOOD";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    healthString = "OVERHEAT";
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    healthString = "DEAD";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    healthString = "OVER VOLTAGE";
                    break;
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    healthString = "UNKNOWN";
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    healthString = "UNSPECIFIED FAILURE";
                    break;
            }

            String plugString = "";
            // A plugged value of 0 (running on battery) or any unlisted value matches no case, so
            // plugString stays empty.
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    plugString = "AC";
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    plugString = "USB";
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    // Wireless charging is logged as "qi".
                    plugString = "qi";
                    break;
            }

            // Each value goes out under its own tag rather than the class name, so one broadcast
            // produces ten separate log lines.
            Log.d("status", statusString);
            Log.d("health", healthString);
            Log.d("present", String.valueOf(present));
            Log.d("level", String.valueOf(level));
            Log.d("scale", String.valueOf(scale));
            Log.d("icon_small", String.valueOf(icon_small));
            Log.d("plugged", plugString);
            // Voltage and temperature are logged as the raw integers from the intent, with no unit
            // conversion.
            Log.d("voltage", String.valueOf(voltage));
            Log.d("temperature", String.valueOf(temperature));
            Log.d("technology", technology);

        }
    }
}
