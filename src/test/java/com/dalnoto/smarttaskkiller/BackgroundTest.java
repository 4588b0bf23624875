/*
 * Drives the app's background parts under Robolectric with one installed app. These are the
 * ongoing notification built by MainService.updateNotification, the widget RemoteViews built by
 * MainWidgetProvider, MainService's watch alarm, receivers and auto kill, the battery receiver's
 * level, and QuickKillActivity. Remote views are applied to real views and clicked, so the intents
 * they carry can be read back from the shadow application. Tests that need a kill in progress call
 * Phone.holdBackgroundWork, change the memory figures, and then call Phone.runHeldWork, so the
 * kill's after figures come from the changed memory.
 */
package com.dalnoto.smarttaskkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.receiver.BatteryReceiver;

import support.util.Utils;

import com.dalnoto.smarttaskkiller.view.MainActivity;
import com.dalnoto.smarttaskkiller.view.QuickKillActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** J12 notification, J13 widget, J14 service, J15 receivers, J16 watch alarm, J17 quick kill. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BackgroundTest {

    Application app;
    /**
     * The same object as app, cast so the receivers MainApplication keeps can be read.
     */
    MainApplication main;

    @Before
    public void setUp() {
        Phone.reset();
        Phone.install("com.example.mail", "Mail", 10101, 3_000_000);
        app = RuntimeEnvironment.getApplication();
        main = (MainApplication) app;
        Phone.homeScreen();
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Clicks a view of the applied remote views and returns the activity it starts. */
    Intent click(View views, int id) {
        // Returns null from getNextStartedActivity when the click starts nothing.
        views.findViewById(id).performClick();
        Phone.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void notificationShowsPercentCommentAndButtons() {
        // With default preferences the notification is ongoing, uses the fourth layout and shows
        // used memory: 2.5 of 4 GB is 62.5%, shown as 62.
        MainService.updateNotification(app);

        Notification notification = shadowOf(notifications()).getNotification(1);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.layout.custom_notification4, notification.contentView.getLayoutId());
        View views = notification.contentView.apply(app, null);
        assertEquals("Used 62%", ((TextView) views.findViewById(R.id.notification_text1)).getText().toString());
        assertEquals("Memory is very good.", ((TextView) views.findViewById(R.id.notification_text2)).getText().toString());
        assertEquals(QuickKillActivity.class.getName(), click(views, R.id.notification_kill_button).getComponent().getClassName());
        // The settings button's intent asks for tab 3 through the default_tab extra.
        assertEquals(3, click(views, R.id.notification_setting_button).getIntExtra("default_tab", -1));

        // Designs 1 to 4 each pick their own layout, and design 5 falls back to the first one;
        // every layout still shows the same percentage.
        int[] layouts = {R.layout.custom_notification1, R.layout.custom_notification2,
                R.layout.custom_notification3, R.layout.custom_notification4, R.layout.custom_notification1};
        for (int design = 1; design <= 5; design++) {
            // The design is stored as a string preference and read again on each rebuild.
            Phone.prefs().edit().putString("notification_design", "" + design).commit();
            MainService.updateNotification(app);
            RemoteViews shown = shadowOf(notifications()).getNotification(1).contentView;
            assertEquals(layouts[design - 1], shown.getLayoutId());
            assertEquals("Used 62%", ((TextView) shown.apply(app, null).findViewById(R.id.notification_text1)).getText().toString());
        }

        // With the notification setting off, id 1 is removed instead of posted again.
        Phone.prefs().edit().putBoolean("notification", false).commit();
        MainService.updateNotification(app);
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void killTypeChoosesTheKillButtonsIntent() {
        // app opens MainActivity with the resume-kill flag set to 1, quick opens
        // QuickKillActivity, and any other value opens MainActivity with the flag at 0. The
        // notification and widget buttons follow the same rule, and both preferences are set
        // together.
        String[] types = {"app", "quick", "other"};
        for (String type : types) {
            Phone.prefs().edit().putString("notification_killtype", type).putString("widget_killtype", type).commit();
            MainService.updateNotification(app);
            Intent fromNotification = click(shadowOf(notifications()).getNotification(1).contentView.apply(app, null),
                    R.id.notification_kill_button);
            MainWidgetProvider.updateWidget(app);
            Intent fromWidget = click(Phone.widget.apply(app, null), R.id.widget_kill_button);
            for (Intent intent : new Intent[]{fromNotification, fromWidget}) {
                // The type is the assertion message, so a failure names the case.
                assertEquals(type, type.equals("quick") ? QuickKillActivity.class.getName() : MainActivity.class.getName(),
                        intent.getComponent().getClassName());
                assertEquals(type, type.equals("app") ? 1 : 0, intent.getIntExtra(MainActivity.EXTRA_RESUMEKILLFLG, 0));
            }
        }
    }

    /**
     * Native graphics mode is needed so the widget's text bitmap holds real pixels to search.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void widgetDrawsThePercentInItsDesignsColourAndRefreshesTheNotification() {
        // Indexed by design with index 0 unused: designs 1, 2, 5 and 6 draw white text, and
        // designs 3, 4, 7 and 8 draw a dark grey.
        int[] textColours = {0, Color.WHITE, Color.WHITE, Color.rgb(20, 20, 20), Color.rgb(20, 20, 20),
                Color.WHITE, Color.WHITE, Color.rgb(20, 20, 20), Color.rgb(20, 20, 20)};
        for (int design = 1; design <= 8; design++) {
            Phone.prefs().edit().putString("widget_design", "" + design).commit();
            // An update broadcast for widget id 1 makes the provider rebuild the views for the
            // saved design, using the layout resource named widget followed by the design number.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, MainWidgetProvider.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
            Phone.idle();
            assertEquals(app.getResources().getIdentifier("widget" + design, "layout", app.getPackageName()),
                    Phone.widget.getLayoutId());
            View views = Phone.widget.apply(app, null);
            Bitmap text = ((BitmapDrawable) ((ImageView) views.findViewById(R.id.widget_text)).getDrawable()).getBitmap();
            // The percentage is drawn into a bitmap, so the test looks for the design's colour in
            // any pixel instead of reading a text colour.
            boolean drawn = false;
            for (int x = 0; x < text.getWidth(); x++) {
                for (int y = 0; y < text.getHeight(); y++) {
                    drawn |= text.getPixel(x, y) == textColours[design];
                }
            }
            assertTrue("design " + design, drawn);
            assertEquals(MainActivity.class.getName(), click(views, R.id.widget_text).getComponent().getClassName());
        }
        // Every widget update also refreshes the notification, and reposting under one id leaves
        // exactly one.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void serviceRegistersReceiversSchedulesWatchAndAutoKillsWhileScreenIsOff() {
        // Creating the service schedules a repeating RTC alarm every 600000 ms, ten minutes, whose
        // intent carries the WatchTask action.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm watch = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, watch.getType());
        assertEquals(600_000, watch.getIntervalMs());
        assertEquals("WatchTask", shadowOf(watch.operation).getSavedIntent().getAction());
        assertEquals("Used 62%", SettingsTest.notificationText());

        // Screen off sets screenOn to 0 and starts MainService, where the auto kill runs.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Phone.idle();
        assertEquals(0, main.screenReceiver.screenOn);
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the work held, memory changes to 2 of 4 GiB free before the kill runs. Afterwards
        // the kill is logged, autokill_last is stamped, currentKillTask is cleared and the
        // notification shows 50%.
        Phone.holdBackgroundWork();
        service.startCommand(0, 1);
        Phone.memory(4L << 30, 2L << 30);
        Phone.runHeldWork();
        assertEquals(1, Phone.logRows());
        assertTrue(Phone.prefs().getLong("autokill_last", 0) > 0);
        assertNull(service.get().currentKillTask);
        assertEquals("Used 50%", SettingsTest.notificationText());

        // Screen on sets screenOn back to 1.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Phone.idle();
        assertEquals(1, main.screenReceiver.screenOn);

        // stopped and created again: the receivers are registered once
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        service.destroy();
        Robolectric.buildService(MainService.class).create();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    /** Starts the service once more; true when it ran an auto kill. */
    boolean autoKills(ServiceController<MainService> service) {
        // Each auto kill writes one log row, so a higher row count means a kill ran.
        long rows = Phone.logRows();
        service.startCommand(0, 1);
        Phone.idle();
        return Phone.logRows() > rows;
    }

    @Test
    public void autoKillNeedsSettingScreenAndInterval() {
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        long now = System.currentTimeMillis() / 1000;

        // With the defaults and no screen-off broadcast, a start does nothing; once
        // autokill_display is false, the next start kills.
        assertFalse(autoKills(service));
        Phone.prefs().edit().putBoolean("autokill_display", false).commit();
        assertTrue(autoKills(service));
        // A second start straight after is held back by the interval since autokill_last.
        assertFalse(autoKills(service));
        // With autokill_last an hour back, an interval of 30 lets the kill run and 120 does not,
        // which is consistent with the interval counting minutes.
        Phone.prefs().edit().putLong("autokill_last", now - 60 * 60).putString("autokill_interval", "30").commit();
        assertTrue(autoKills(service));
        Phone.prefs().edit().putLong("autokill_last", now - 60 * 60).putString("autokill_interval", "120").commit();
        assertFalse(autoKills(service));
        // With autokill off, no kill runs even though no earlier kill is recorded.
        Phone.prefs().edit().putLong("autokill_last", 0).putBoolean("autokill", false).commit();
        assertFalse(autoKills(service));
    }

    /**
     * Builds a battery broadcast with only level, scale and status set.
     */
    static Intent battery(int level, int scale, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    @Test
    public void batteryReceiverKeepsScaledClampedLevel() {
        Robolectric.buildService(MainService.class).create();
        app.sendBroadcast(battery(150, 200, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        Phone.idle();
        BatteryReceiver battery = main.batteryReceiver;
        // The level is stored as a percentage of the scale: 150 of 200 gives 75.
        assertEquals(75, battery.level);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, battery.status);
        assertEquals(BatteryManager.BATTERY_HEALTH_GOOD, battery.health);
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, battery.plugged);
        assertEquals(4100, battery.voltage);
        assertEquals(300, battery.temperature);
        assertEquals("Li-ion", battery.technology);

        // Each row holds level, scale, status and the expected level. 120 of 100 clamps to 100, -5
        // clamps to 0, and 985 of 1000 while charging drops 98.5 to 98. A full status reports 100
        // whatever the ratio.
        int[][] cases = {{120, 100, BatteryManager.BATTERY_STATUS_CHARGING, 100},
                {-5, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0},
                {985, 1000, BatteryManager.BATTERY_STATUS_FULL, 100},
                {985, 1000, BatteryManager.BATTERY_STATUS_CHARGING, 98}};
        for (int[] c : cases) {
            // Called directly on the receiver kept by the application, which took the broadcast
            // above.
            battery.onReceive(app, battery(c[0], c[1], c[2]));
            assertEquals(c[3], battery.level);
        }
    }

    @Test
    public void watchAlarmStartsTheService() {
        Robolectric.buildService(MainService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Clearing first means the next started service can only come from the fired alarm.
        shadowOf(app).clearStartedServices();

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Phone.idle();

        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void quickKillShowsProgressResultAndCloses() throws Exception {
        // The kill is held while the dialog shows, so the memory can change between the before and
        // after readings.
        Phone.holdBackgroundWork();
        ActivityController<QuickKillActivity> controller =
                Robolectric.buildActivity(QuickKillActivity.class, Utils.createQuickKillIntent("widget", app)).setup();
        QuickKillActivity quick = controller.get();
        assertTrue(quick.dialog.isShowing());

        Phone.wait(150);
        Phone.memory(4L << 30, 2L << 30);
        Phone.runHeldWork();
        // The result line gives before and after used percentages, the counter gives killed over
        // total, and one log row is written.
        assertEquals("Used 63% -> 50%", quick.percentText.getText().toString());
        assertEquals("1/1", quick.numText.getText().toString());
        assertEquals(1, Phone.logRows());
        assertFalse(quick.isFinishing());
        // The result stays up until about two seconds later, when the activity finishes on its
        // own.
        Phone.wait(2000);
        assertTrue(quick.isFinishing());

        // Pausing the finished activity writes last_memList.
        controller.pause();
        assertTrue(Phone.prefs().getString("last_memList", "").startsWith("100:"));
    }

    @Test
    public void quickKillOpensAppOrClosesOnBack() {
        QuickKillActivity quick = Robolectric.buildActivity(QuickKillActivity.class, Utils.createQuickKillIntent("widget", app)).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens MainActivity tagged with the source quickkill_dialog.
        Phone.idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("quickkill_dialog", open.getStringExtra("source"));

        quick = Robolectric.buildActivity(QuickKillActivity.class, Utils.createQuickKillIntent("widget", app)).setup().get();
        // Cancelling the dialog, as the back key does, finishes the activity.
        quick.dialog.cancel();
        Phone.idle();
        assertTrue(quick.isFinishing());
    }
}
