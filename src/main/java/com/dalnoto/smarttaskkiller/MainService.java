/*
 * Builds and posts the ongoing memory notification under id 1, or cancels it when the
 * "notification" preference is off, and runs the service lifecycle that keeps it current. onCreate
 * arms a ten-minute repeating alarm and does a first refresh. onStartCommand refreshes again and
 * may launch an auto-kill task once enough time has passed since the last run. onResult clears
 * that task and refreshes once more. Each refresh calls MainWidgetProvider.updateWidget and then
 * updateNotification, and both read the default SharedPreferences again on every call.
 */
package com.dalnoto.smarttaskkiller;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import b.d.d.b_2;
import b.d.d.c_2;

import support.util.Utils;
import app.model.MemoryStatus;
import app.model.KillRecord;
import app.receiver.ScreenReceiver;
import app.task.KillTask;

import com.dalnoto.smarttaskkiller.receiver.WatchAlarmReceiver;
import com.dalnoto.smarttaskkiller.view.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the ongoing memory notification and the widget current. It also registers the shared screen
 * and battery receivers, schedules the repeating watch alarm and starts
 * auto-kill tasks, whose completion comes back through onResult.
 */
public class MainService extends Service implements KillTask.ResultListener {

    /**
     * Set to the task just launched by onStartCommand and reset to null in onResult.
     */
    public KillTask currentKillTask = null;
	/**
	 * Returned from onBind; LocalBinder declares no members, so a bound client receives only a
	 * plain Binder and no handle to this service.
	 */
	public final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
	}

	@Override
	public IBinder onBind(Intent intent) {

		Log.d(MainService.class.getName(), "onBind()");
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {

		Log.d(MainService.class.getName(), "onRebind()");
	}

	@Override
	public boolean onUnbind(Intent intent) {

		Log.d(MainService.class.getName(), "onUnbind()");
		// Returning true makes the system call onRebind, rather than onBind, when a client binds
		// again after all clients have unbound.
		return true;
	}

	/**
	 * Static and Context-based, so the widget provider can refresh the notification without a
	 * service instance. It takes one memory snapshot and fills a custom RemoteViews layout. It
	 * then copies the fields of a template Notification onto a Notification.Builder through
	 * API-level branches, and finally posts or cancels id 1.
	 */
	public static void updateNotification(Context c) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		// An unset preference counts as true, so the notification shows by default; the else
		// branch cancels it.
		if (sp.getBoolean("notification", true)) {
			ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
			MemoryStatus memoryStatus = new MemoryStatus(am);

			ArrayList<NotificationCompat.Action> notificationActions = new ArrayList<NotificationCompat.Action>();
			ArrayList<NotificationCompat.Action> notificationActionsExt = new ArrayList<NotificationCompat.Action>();
			// This object is never posted; it only carries default field values (when, icon,
			// flags, and zeros or nulls elsewhere) that are copied into builderNormal below.
			Notification notification = new Notification();
			notification.when = System.currentTimeMillis();

			notification.audioStreamType = Notification.STREAM_DEFAULT;
			ArrayList<String> notificationPeople = new ArrayList<String>();
			notification.icon = R.drawable.notification;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			// Request codes 0, 1 and 2 keep the three PendingIntents apart, and
			// FLAG_UPDATE_CURRENT makes each refresh replace the extras of the existing one rather
			// than create another.
			PendingIntent mainPendingIntent1 = PendingIntent.getActivity(c, 0, Utils.createIntent("notification", c), PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent mainPendingIntent2;
			Intent settingIntent = new Intent(c, MainActivity.class);
			settingIntent.putExtra("source", "notification");
			settingIntent.putExtra("created", System.currentTimeMillis());
			settingIntent.putExtra("default_tab", 3);
			PendingIntent settingPendingIntent = PendingIntent.getActivity(c, 2, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// "app" and "quick" give the kill button its own activity intent under request code 1;
			// any other value reuses mainPendingIntent1, so the button acts like a tap on the
			// notification body.
			String notification_killtype = PreferenceManager.getDefaultSharedPreferences(c).getString("notification_killtype", "quick");
			if (notification_killtype.equals("app")) {
				mainPendingIntent2 = PendingIntent.getActivity(c, 1, Utils.createKillIntent("notification", c), PendingIntent.FLAG_UPDATE_CURRENT);
			}else if (notification_killtype.equals("quick")) {
				mainPendingIntent2 = PendingIntent.getActivity(c, 1, Utils.createQuickKillIntent("notification", c), PendingIntent.FLAG_UPDATE_CURRENT);
			}else{
				mainPendingIntent2 = mainPendingIntent1;
			}

			// Integer.parseInt throws if the stored string is not numeric; an unset preference
			// selects design 4, and any number other than 2, 3 or 4 falls back to layout 1.
			int notificationDesign = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(c).getString("notification_design", "4"));
			int layoutId = R.layout.custom_notification1;
			if (notificationDesign == 2) {
				layoutId = R.layout.custom_notification2;
			}else if (notificationDesign == 3) {
				layoutId = R.layout.custom_notification3;
			}else if (notificationDesign == 4) {
				layoutId = R.layout.custom_notification4;
			}

			// Every design is filled through the same four view ids set below.
			RemoteViews notificationView = new RemoteViews(c.getPackageName(), layoutId);

			String type = PreferenceManager.getDefaultSharedPreferences(c).getString("numtext_type", "used");
			if (type.equals("used")) {
				// Both texts truncate. For freeRatio 0.375, "used" shows 62 (from 62.5) and
				// "free" shows 37 (from 37.5).
				notificationView.setTextViewText(R.id.notification_text1, c.getString(R.string.mem_usedPercent) + " " + (int)(100.0f - memoryStatus.freeRatio*100.0f)+"%");
			}else{
				notificationView.setTextViewText(R.id.notification_text1, c.getString(R.string.mem_freePercent) + " " + (int)(100*memoryStatus.freeRatio)+"%");
			}

			notificationView.setTextViewText(R.id.notification_text2, memoryStatus.describe(c.getApplicationContext()));

			notificationView.setOnClickPendingIntent(R.id.notification_kill_button, mainPendingIntent2);

			notificationView.setOnClickPendingIntent(R.id.notification_setting_button, settingPendingIntent);

			notification.contentView = notificationView;

			// Makes sure setAutoCancel below receives false, so a tap opens mainPendingIntent1
			// without dismissing the notification.
			notification.flags &= ~Notification.FLAG_AUTO_CANCEL;

			// This instance is used only at the end, where its manager posts or cancels id 1.
			c_2 builder = new c_2(c);
			ArrayList<Bundle> actionExtrasList = new ArrayList<Bundle>();
			Bundle extras = new Bundle();
			Notification.Builder builderNormal;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builderNormal = new Notification.Builder(c, (String) null);
			}else{
				builderNormal = new Notification.Builder(c);
			}
			// Copies the template field by field; apart from when, icon, content view, the ongoing
			// flag and mainPendingIntent1, every value passed here is null, zero or false.
			builderNormal
					.setWhen(notification.when)
					.setSmallIcon(notification.icon, notification.iconLevel)
					.setContent(notification.contentView)
					.setTicker(notification.tickerText, null)
					.setVibrate(notification.vibrate)
					.setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
					.setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
					.setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
					.setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
					.setDefaults(notification.defaults)
					.setContentTitle(null)
					.setContentText(null)
					.setContentInfo(null)
					.setContentIntent(mainPendingIntent1)
					.setDeleteIntent(notification.deleteIntent)
					.setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
					.setLargeIcon((Bitmap) null)
					.setNumber(0)
					.setProgress(0, 0, false);
			// Below Lollipop the sound is set with a stream type; from Lollipop onward the
			// audio-attributes variant further down is used instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				builderNormal.setSound(notification.sound, notification.audioStreamType);
			}
			builderNormal
					.setSubText(null)
					.setUsesChronometer(false)
					.setPriority(Notification.PRIORITY_DEFAULT);
			Iterator<NotificationCompat.Action> actionIterator = notificationActions.iterator();
			while (actionIterator.hasNext()) {
				NotificationCompat.Action action = actionIterator.next();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
					Notification.Action.Builder actionBuilder = new Notification.Action.Builder(
							0, null, null);
					Bundle bundle = new Bundle();
					bundle.putBoolean("android.support.allowGeneratedReplies", false);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						actionBuilder.setAllowGeneratedReplies(false);
					}
					bundle.putInt("android.support.action.semanticAction", 0);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						actionBuilder.setSemanticAction(0);
					}
					bundle.putBoolean("android.support.action.showsUserInterface", false);
					actionBuilder.addExtras(bundle);
					builderNormal.addAction(actionBuilder.build());
				}else {
					actionExtrasList.add(b_2.a(builderNormal, action));
				}
			}
			// Shows the timestamp taken from notification.when.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				builderNormal.setShowWhen(true);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !notificationPeople.isEmpty()) {
					extras.putStringArray("android.people",
							notificationPeople.toArray(new String[notificationPeople.size()]));
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				builderNormal
						.setLocalOnly(false)
						.setGroup(null)
						.setGroupSummary(false)
						.setSortKey(null);
			}
			Bundle car_extras = null;
			// VISIBILITY_PUBLIC shows the full custom content on the lock screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builderNormal
						.setCategory(null)
						.setColor(0)
						.setVisibility(Notification.VISIBILITY_PUBLIC)
						.setPublicVersion(null)
					  .setSound(notification.sound, notification.audioAttributes);
				Iterator<String> iterator = notificationPeople.iterator();
				while (iterator.hasNext()) {
					builderNormal.addPerson(iterator.next());
				}
				if (notificationActionsExt.size() > 0) {
					car_extras = new Bundle();
					Bundle car_ext = car_extras.getBundle("android.car.EXTENSIONS");
					if (car_ext == null) {
						car_ext = new Bundle();
					}

					Bundle invisibleActions = new Bundle();
					for (int i = 0; i<notificationActionsExt.size(); i++) {
						Bundle bundle = b_2.a(notificationActionsExt.get(i));
						invisibleActions.putBundle(Integer.toString(i), bundle);
					}
					car_ext.putBundle("invisible_actions", invisibleActions);
					car_extras.putBundle("android.car.EXTENSIONS", car_ext);
					extras.putBundle("android.car.EXTENSIONS", car_ext);
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				builderNormal.setExtras(car_extras).setRemoteInputHistory((CharSequence[]) null);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builderNormal.setBadgeIconType(Notification.BADGE_ICON_NONE)
						.setShortcutId(null)
						.setTimeoutAfter(0L)
						.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
				if (!TextUtils.isEmpty(null)) {
					builderNormal
							.setSound(null)
							.setDefaults(0)
							.setLights(0, 0, 0)
							.setVibrate(null);
				}
			}
			// How extras are attached depends on the API level. From API 24 they were already set
			// through setExtras above. API 20 to 23 set them just before build. API 19 also stores
			// the action-extras map, and lower levels merge them into the built notification
			// afterwards.
			Notification notificationFinal;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationFinal = builderNormal.build();
			}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				notificationFinal = builderNormal.build();
			}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builderNormal.setExtras(extras);
				notificationFinal = builderNormal.build();
			}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				builderNormal.setExtras(extras);
				notificationFinal = builderNormal.build();
			}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				SparseArray<Bundle> actionExtrasMap = b_2.a(actionExtrasList);
				// The map is stored only when the helper returns non-null.
				if (actionExtrasMap != null) {
					extras.putSparseParcelableArray(
							"android.support.actionExtras", actionExtrasMap);
				}
				builderNormal.setExtras(extras);
				notificationFinal = builderNormal.build();
			}else{
				// Merge the collected extras into the built notification, keeping its own values
				notificationFinal = builderNormal.build();
				Bundle bundle = NotificationCompat.getExtras(notificationFinal);
				Bundle mergeBundle = new Bundle(extras);
				// Keys already present in the built notification's bundle are dropped from the
				// copy. For extras {a, b} and a built bundle holding a, only b is added, so the
				// built value of a wins.
				for (String key : extras.keySet()) {
					if (bundle.containsKey(key)) {
						mergeBundle.remove(key);
					}
				}
				bundle.putAll(mergeBundle);
				SparseArray<Bundle> actionExtrasMap = b_2.a(actionExtrasList);
				if (actionExtrasMap != null) {
					NotificationCompat.getExtras(notificationFinal).putSparseParcelableArray(
							"android.support.actionExtras", actionExtrasMap);
				}
			}
			Bundle extras2 = NotificationCompat.getExtras(notificationFinal);
			// This is false when the notification has no extras or the key is unset, which leads
			// to the normal notify path.
			boolean useSideChannel = extras2 != null && extras2.getBoolean("android.support.useSideChannel");
			if (useSideChannel) {
				builder.a(new c_2.b_2(builder.context.getPackageName(),
						1, null, notificationFinal));
				builder.manager.cancel(null, 1);
			}else{
				// Posting again with the same null tag and id 1 replaces the earlier notification,
				// so repeated refreshes update one entry instead of stacking.
				builder.manager.notify(null, 1, notificationFinal);
			}
		}else{
			// Cancelling id 1 removes a notification posted while the preference was still on.
			c_2 notificationManager = new c_2(c);
			notificationManager.manager.cancel(null, 1);
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				notificationManager.a(new c_2.a_2(notificationManager.context.getPackageName(), 1, null));
			}
		}
	}

	@Override
	@SuppressLint("WrongConstant")
	public void onCreate() {

		Log.d(MainService.class.getName(), "onCreate()");
		super.onCreate();

		// The application-wide receivers registered here are unregistered in onDestroy.
		// screenReceiver gets one filter per action. The system delivers screen on and off
		// broadcasts only to receivers registered at runtime, so these registrations last as long
		// as the service.
		registerReceiver(((MainApplication) getApplication()).screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		registerReceiver(((MainApplication) getApplication()).screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(((MainApplication) getApplication()).screenReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
		registerReceiver(((MainApplication) getApplication()).batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// The alarm first fires 600,000 ms (ten minutes) after creation and then every ten
		// minutes. RTC does not wake the device, and repeating alarms are inexact from API 19.
		// Reusing request code 10 yields the same PendingIntent, so setRepeating replaces the
		// previous alarm instead of adding a second one.
		Intent intent = new Intent(this, WatchAlarmReceiver.class);
		intent.setAction("WatchTask");
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()+10*60*1000, 10*60*1000,
					PendingIntent.getBroadcast(this, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		MainWidgetProvider.updateWidget(this);
		MainService.updateNotification(this);
	}

	@Override
	@SuppressLint("WrongConstant")
	@SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start request refreshes both displays before the auto-kill check.
        Log.d(MainService.class.getName(), "onStartCommand()");

        MainWidgetProvider.updateWidget(this);
		MainService.updateNotification(this);

		// Auto-kill is on unless the preference is explicitly false.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autokill", true)) {
			Log.d(MainService.class.getName(), "autokill=true");

			ScreenReceiver screenReceiver = ((MainApplication) getApplication()).screenReceiver;
			if (screenReceiver != null) {
				Log.d(MainService.class.getName(), "displayReceiver.getScreen()=" + screenReceiver.screenOn);
			}
			// The empty branch skips killing when screenReceiver is null, or when autokill_display is
			// on and screenOn equals 1. A kill is considered only when screenOn is not 1 or
			// autokill_display is off.
			if (screenReceiver == null || (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autokill_display", true) && screenReceiver.screenOn == 1)) {
			}else{
				Log.d(MainService.class.getName(), "display=off");

				// Both times are in seconds: autokill_interval is stored in minutes, so the
				// default "120" gives 7200. With autokill_last at 1,000,000, a kill runs only once
				// nowTime passes 1,007,200. An unset autokill_last of 0 lets the first check pass,
				// and a non-numeric interval makes Long.parseLong throw.
				long nowTime = System.currentTimeMillis()/1000;
				long lastTime = PreferenceManager.getDefaultSharedPreferences(this).getLong("autokill_last", 0);
				long autokillInterval = 60*Long.parseLong(PreferenceManager.getDefaultSharedPreferences(this).getString("autokill_interval", "120"));
				Log.d(MainService.class.getName(), "check:"+lastTime+"+"+autokillInterval+"<"+nowTime);
				if (lastTime+autokillInterval < nowTime) {
					Log.d(MainService.class.getName(), "KillAsyncTask");

					// The new time is committed synchronously before the task starts, so a start
					// command that arrives while the task is running sees it and waits for another
					// full interval.
					SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
					e.putLong("autokill_last", nowTime);
					e.commit();

					currentKillTask = new KillTask(this,
							((MainApplication) getApplication()).getGroups(true),
							1);
					// The listener is attached before execution so that onResult reaches this
					// service. The thread-pool executor runs the task alongside other AsyncTasks
					// instead of queuing it on the serial default.
					currentKillTask.resultListener = this;
					currentKillTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

        // If the process is killed after this returns, the system restarts the service and
        // delivers the last intent again.
        return Service.START_REDELIVER_INTENT;
    }

	@Override
	public void onDestroy() {

		Log.d(MainService.class.getName(), "onDestroy()");
		// Pairs with the registrations in onCreate.
		unregisterReceiver(((MainApplication) getApplication()).screenReceiver);
		unregisterReceiver(((MainApplication) getApplication()).batteryReceiver);
		super.onDestroy();
	}

	@Override
	public void onResult(KillRecord log) {
		// Dropping the reference and redrawing both displays shows memory as it stands after the
		// kill.
		currentKillTask = null;
		MainWidgetProvider.updateWidget(this);
		MainService.updateNotification(this);
	}
}
