/*
 * Draws the used- or free-memory percentage as text into a bitmap and pushes a single RemoteViews
 * to every instance of this provider. updateWidget is static so that MainService can call it next
 * to updateNotification. onUpdate runs the same pair, so a system widget update also refreshes the
 * notification. The other callbacks only log and defer to AppWidgetProvider.
 */
package com.dalnoto.smarttaskkiller;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import support.util.Utils;

public class MainWidgetProvider extends AppWidgetProvider {

	@SuppressLint("WrongConstant")
	public static void updateWidget(Context context) {

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		// availMem over totalMem. For example, 1.5 GB of 4 GB gives 0.375, drawn as used 62 or
		// free 37.
		float ratio = memoryInfo.availMem*1.0f/memoryInfo.totalMem;

		// The default is design 2, and a non-numeric value makes parseInt throw. Designs 3, 4, 7
		// and 8 draw text in near-black rgb(20,20,20); 1, 2, 5 and 6 draw it in white.
		int widgetDesign = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("widget_design", "2"));
		int widgetLayout = 0;
		int widgetColor = Color.WHITE;
		if (widgetDesign == 1) {
			widgetLayout = R.layout.widget1;
			widgetColor = Color.WHITE;
		}
		else if (widgetDesign == 2) {
			widgetLayout = R.layout.widget2;
			widgetColor = Color.WHITE;
		}
		else if (widgetDesign == 3) {
			widgetLayout = R.layout.widget3;
			widgetColor = Color.rgb(20,20,20);
		}
		else if (widgetDesign == 4) {
			widgetLayout = R.layout.widget4;
			widgetColor = Color.rgb(20,20,20);
		}
		else if (widgetDesign == 5) {
			widgetLayout = R.layout.widget5;
			widgetColor = Color.WHITE;
		}
		else if (widgetDesign == 6) {
			widgetLayout = R.layout.widget6;
			widgetColor = Color.WHITE;
		}
		else if (widgetDesign == 7) {
			widgetLayout = R.layout.widget7;
			widgetColor = Color.rgb(20,20,20);
		}
		else if (widgetDesign == 8) {
			widgetLayout = R.layout.widget8;
			widgetColor = Color.rgb(20,20,20);
		}

		PendingIntent mainPendingIntent1 = PendingIntent.getActivity(context, 0, Utils.createIntent("widget", context), PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent mainPendingIntent2;
		// "app" and "quick" give the kill button its own activity intent under request code 1; any
		// other value reuses mainPendingIntent1.
		String widget_killtype = PreferenceManager.getDefaultSharedPreferences(context).getString("widget_killtype", "quick");
		if (widget_killtype.equals("app")) {
			mainPendingIntent2 = PendingIntent.getActivity(context, 1, Utils.createKillIntent("widget", context), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if (widget_killtype.equals("quick")) {
			mainPendingIntent2 = PendingIntent.getActivity(context, 1, Utils.createQuickKillIntent("widget", context), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else{
			mainPendingIntent2 = mainPendingIntent1;
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), widgetLayout);
		String type = PreferenceManager.getDefaultSharedPreferences(context).getString("numtext_type", "used");
		// Both branches overwrite dist_size: used text is drawn at 28 px and free text at 32 px.
		int dist_size = 32;
		String mem_text = "";
		if (type.equals("used")) {
			dist_size = 28;
			mem_text = context.getString(R.string.mem_usedPercent) + " " + (int)(100.0f - ratio*100.0f)+"%";
		}else{
			dist_size = 32;
			mem_text = context.getString(R.string.mem_freePercent) + " " + (int)(100*ratio)+"%";
		}

		// Text is centred at x 80 with its baseline at y 60 inside a fixed 160 by 84 bitmap, so
		// anything wider than 160 px is clipped. ARGB_4444 stores 4 bits per channel. The typeface
		// is loaded from assets on every call.
		int dist_width = 160;
		int dist_height = 84;
		Typeface lightFont = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
		Bitmap bitmap = Bitmap.createBitmap(dist_width, dist_height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTypeface(lightFont);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(widgetColor);
		paint.setTextSize(dist_size);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(mem_text, dist_width/2.0f, 60.0f, paint);
		views.setImageViewBitmap(R.id.widget_text, bitmap);
		// A tap on the text opens mainPendingIntent1, and the kill button fires
		// mainPendingIntent2.
		views.setOnClickPendingIntent(R.id.widget_text, mainPendingIntent1);
		views.setOnClickPendingIntent(R.id.widget_kill_button, mainPendingIntent2);

		// Updating by ComponentName applies these views to every placed instance of this widget at
		// once.
		AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, MainWidgetProvider.class), views);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		Log.d(MainWidgetProvider.class.getName(), "onDeleted");
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {

		Log.d(MainWidgetProvider.class.getName(), "onDisabled");
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {

		Log.d(MainWidgetProvider.class.getName(), "onEnabled");
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(MainWidgetProvider.class.getName(), "onReceive");
		super.onReceive(context, intent);
	}

	/**
	 * appWidgetIds is not needed, because updateWidget already refreshes every instance through
	 * the ComponentName.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		Log.d(MainWidgetProvider.class.getName(), "onUpdate");
		MainWidgetProvider.updateWidget(context);
		MainService.updateNotification(context);
	}
}
