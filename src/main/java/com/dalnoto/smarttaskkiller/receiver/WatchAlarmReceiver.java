/*
 * Starts MainService on every broadcast it receives, without reading the intent. A start request
 * to a service that is already running delivers one more start command to it.
 */
package com.dalnoto.smarttaskkiller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnoto.smarttaskkiller.MainService;

/**
 * Receives MainService's repeating "WatchTask" alarm and starts the service again.
 */
public class WatchAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, MainService.class));
    }
}
