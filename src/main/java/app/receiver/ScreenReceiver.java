/*
 * Filters incoming broadcasts down to screen on and screen off, records which one arrived in
 * screenOn, logs it, and then asks the platform to start MainService with a plain intent.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalnoto.smarttaskkiller.MainService;

/**
 * Starts MainService every time the screen turns on or off. Every other action, including
 * configuration changes, is ignored.
 */
public class ScreenReceiver extends BroadcastReceiver {

    /**
     * Records the last screen state this instance saw: 1 for on, 0 for off.
     */
    public int screenOn = 1;

    public ScreenReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent returns before the action is read.
        if (context == null || intent == null) return;
        String action = intent.getAction();
        // Configuration changes get their own test but end the same way as any other action that
        // is not a screen event.
        if(action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            return;
        } else if (!action.equals(Intent.ACTION_SCREEN_ON) && !action.equals(Intent.ACTION_SCREEN_OFF)) {
            return;
        }

        Intent i;

        if(action.equals(Intent.ACTION_SCREEN_ON)) {
            Log.d(ScreenReceiver.class.getName(), "ACTION_SCREEN_ON");
            screenOn = 1;
            i = new Intent(context, MainService.class);
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            Log.d(ScreenReceiver.class.getName(), "ACTION_SCREEN_OFF");
            screenOn = 0;
            i = new Intent(context, MainService.class);
        } else {
            return;
        }
        // Both branches send the same intent with no extras, so the service cannot tell on from
        // off using this intent.
        context.startService(i);
    }
}
