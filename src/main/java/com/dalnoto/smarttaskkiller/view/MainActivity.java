/*
 * Runs the main screen. On create it builds the banner and a blocking loading dialog, attaches or
 * recovers MainFragment, restores the memory samples, and loads the kill log from SQLite. Kill
 * results come in through onResult and are put at the front of killRecords, which other code reads
 * through load(). onResume reads one-shot flags from the launching intent and starts a five-second
 * timer that refreshes the widget and notification on the UI thread; onPause stops that timer.
 * memList is kept in the state bundle across recreation and in preferences across onDestroy.
 */
package com.dalnoto.smarttaskkiller.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import c.b.b.a.a.b_2;
import c.b.b.a.a.d;
import c.b.b.a.a.e;
import c.b.b.a.a.f;
import c.b.b.a.a.i;
import c.b.b.a.f.a.j42;

import support.util.Utils;

import app.database.KillLogHelper;
import app.dialog.SearchDialog;
import app.dialog.SortDialog;
import app.ui.fragments.KillLogPage;
import app.ui.fragments.MainFragment;
import app.model.KillRecord;
import app.task.KillTask;

import com.dalnoto.smarttaskkiller.MainService;
import com.dalnoto.smarttaskkiller.MainWidgetProvider;
import com.dalnoto.smarttaskkiller.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements KillLogPage.OnLogSelectedListener,KillTask.ResultListener,KillRecord.KillRecordSource
{
	/**
	 * viewMode value at which onPrepareOptionsMenu shows the search and sort items; in every other
	 * mode both are hidden.
	 */
	public static final int VIEWMODE_APPLIST = 2;
	public static final String EXTRA_RESUMEKILLFLG ="resume_kill_flag";



	public KillTask killTask;

	/**
	 * Kill history, newest first to match the query's "created DESC". It stays null until
	 * loadKillRecords runs, and it is wrapped with Collections.synchronizedList so that each
	 * single call on it takes the list's lock.
	 */
	public List<KillRecord> killRecords = null;

	public MenuItem searchMenuItem;
	public MenuItem sortMenuItem;

	public MainFragment mainFragment;

	public int viewMode;
	/**
	 * Set to 1 when the "starting_kill" preference is true, in onCreate and onNewIntent; nothing
	 * in this class sets it back to 0, and onResume reads it to pick the default tab.
	 */
	public int startingKill;
	public int resumeKillFlag;
	public int defaultTab;

	public Timer refreshTimer = null;
	public RefreshTask refreshTask = null;
	/**
	 * Available-memory fractions, persisted as hundredths in preferences and as a float array in
	 * the state bundle.
	 */
	public List<Float> memList;


	public LinearLayout bannerContainer;
	public f adView;
	public ProgressDialog loadingDialog;
	public i interstitialAd;



	@Override
	public void onResult(KillRecord record){
		// If the newest record has the same created value as the incoming one, it is replaced
		// instead of duplicated. For example, with a list of [t=500, t=400], a result with t=500
		// gives [new 500, 400], and a result with t=600 gives [600, 500, 400].
		if (killRecords != null){
			if(killRecords.size() > 0 && killRecords.get(0).created == record.created){
				killRecords.remove(0);
			}
			killRecords.add(0, record);
		}
		if (mainFragment != null){
			// The log page is the fragment at pager position 1. It may be null if the pager hasn't
			// created it yet, in which case nothing is refreshed.
			KillLogPage page = (KillLogPage)mainFragment.adapter.getFragment(
					mainFragment.viewPager, 1);
			if (page != null){
				page.adapter.notifyDataSetChanged();
			}
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Log.d(MainActivity.class.getName(),"onCreate()");
		setContentView( R.layout.main_activity );


		// 広告配信
		//広告を配信します
		bannerContainer = (LinearLayout)findViewById(R.id.admobbanner_container);

		//直上に配置するAdViewを生成します
		adView = new f(this);

		//AdViewのサイズを決めます。
		adView.setAdSize(e.f);

		//AdViewのユニットIDを設定します。
		adView.setAdUnitId(this.getString(R.string.banner_home_footer));

		//生成したAdViewを上で生成したコンテナに追加します
		bannerContainer.addView(adView);

		//広告表示要求
		d req =
				new d
						.a_2()
						.a();
		adView.a(req);



		// The dialog can't be cancelled, so the screen stays blocked until the interstitial
		// callback's d() or a(int) dismisses it, or until onDestroy does.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("Loading Ads.. Please Wait..");
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(false);
		loadingDialog.show();


		//インタースティシャル広告
		interstitialAd = new i(this);
		interstitialAd.a(this.getString(R.string.interstitial_full_screen));

		//広告表示要求
		d isreq =
				new d
						.a_2()
						.a();

		interstitialAd.a(isreq);

		//広告受信コールバックの指定
		interstitialAd.a(new b_2() {

			// Dismisses the dialog first, then asks the delegate's e field through H() for a
			// boolean, treating a null e as false; interstitialAd.a() is called only when that
			// result is true.
			@Override
			public void d() {
				//広告取得終了
				loadingDialog.dismiss();

				//広告がロード完了しているか確認を行い、
				//ロードが完了していれば、広告を表示する
				boolean result = false;
				j42 delegate = interstitialAd.a;

				try {
					//noinspection ConstantConditions
					if (false) {
						throw new RemoteException();
					} else {
						result = delegate.e == null ? false : delegate.e.H();
					}
				} catch (RemoteException e) {
					Utils.logError("#008 Must be called on the main UI thread.", e);
				}

				if (result) {
					interstitialAd.a();
				}
			}

			@Override
			public void a() {
			}

			// Only dismisses the dialog, so the screen is unblocked without calling
			// interstitialAd.a().
			@Override
			public void a(int e) {
				loadingDialog.dismiss();
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getActionBar().setElevation(0);
		}
		getActionBar().setTitle(R.string.app_name);

		// Created before either restore branch below, because both branches append to it.
		memList = Collections.synchronizedList( new LinkedList<Float>());

		loadKillRecords();

		Log.d(MainActivity.class.getName() ,"onCreate: savedInstanceState:"
				+ (savedInstanceState == null ? "null" :"not null"));


		// A null bundle means a fresh start, so the fragment is created here and memList is read
		// from preferences. Otherwise the fragment manager has already recreated the fragment, and
		// it is looked up instead of being added a second time.
		if ( savedInstanceState == null ){
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			mainFragment = new MainFragment();
			transaction.replace( R.id.content_fragment, mainFragment );
			transaction.commit();

			// read mem
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
			String memString = preference.getString("last_memList", "");

			// The stored string "45:62" becomes 0.45 and 0.62. Any piece that fails to parse is
			// skipped, and an empty string adds nothing.
			if (memString.length() > 0){
				for (String s : memString.split(":")) {
					try{
						memList.add((float)Integer.parseInt(s)/100);
					} catch (Exception e){
						// ignore
					}
				}
			}
		}
		else{
			mainFragment =
					(MainFragment)getFragmentManager().findFragmentById(R.id.content_fragment);
			Log.d(MainActivity.class.getName() ,
					"mainFragment:" + (mainFragment ==null ? "null" : "not null"));
			// After recreation the samples come from the bundle written in onSaveInstanceState,
			// not from preferences.
			float[] arrayTemp = savedInstanceState.getFloatArray( "list" );
			if ( arrayTemp != null ){
				for(float f : arrayTemp ){
					memList.add(f);
				}
			}
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.getBoolean("starting_kill", false)){
			startingKill = 1;
		}


		// ショートカット取得のため起動回数判定
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		long first_open_time = preferences.getLong("first_open_time", 0);
		// A stored value of 0 means the app has never been opened. Writing first_open_time at the
		// end of this block makes it run only once per install.
		if (first_open_time == 0){
			long now = (System.currentTimeMillis()/1000);

			// Gives a value from 1 to 10,000,000 inclusive.
			int r = (int)(Math.random() * 10_000_000) + 1;

			// ショートカット配信
			Intent shortcutIntent = Utils.createIntent("shortcut", this);
			String applName = this.getString(R.string.app_name_nospace);
			Intent.ShortcutIconResource iconResource =
					Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher);
			// Broadcast to the launcher asking it to install a home-screen shortcut that opens the
			// intent built by Utils.createIntent.
			Intent i = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			i.putExtra(Intent.EXTRA_SHORTCUT_NAME, applName);
			sendBroadcast(i);

			Utils.sendQuickKillShortcut(this);


			SharedPreferences.Editor editor = sp.edit();

			editor.putLong("first_open_time", now);
			editor.putInt("user_num", r);
			editor.commit();

		}


	}

	@Override
	public void onDestroy(){
		//広告を破棄する
		if (adView != null) {
			adView.a();
		}
		loadingDialog.dismiss();

		super.onDestroy();
		Log.d(MainActivity.class.getName(),"onDestroy()");
		if (killTask != null){
			// Clears the listener so the kill task no longer refers to this destroyed activity.
			killTask.resultListener = null;
		}

		// save mem
		String memString = "";
		// Each fraction is joined as whole hundredths separated by ':'. For example, [0.5, 0.4237]
		// becomes "50:42", so precision past two decimals is lost when it is reloaded. An empty
		// list stores "".
		for (Float sample : memList){
			float value = sample;
			if (memString.length() > 0){
				memString = memString + ":";
			}
			memString = memString + (int)(value * 100);
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("last_memList", memString);
		editor.commit();
	}

	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		Log.d(MainActivity.class.getName(), "onNewIntent()");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.getBoolean("starting_kill", false)) {
			startingKill = 1;
		}

		// Replaces the stored intent so that the getIntent() calls in the following onResume see
		// this intent's extras.
		setIntent(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu _menu){
		Log.d(MainActivity.class.getName(), "onPrepareOptionsMenu()");
		// Relies on onCreateOptionsMenu having already assigned both items.
		searchMenuItem.setVisible( viewMode == VIEWMODE_APPLIST );
		sortMenuItem.setVisible( viewMode == VIEWMODE_APPLIST );
		return super.onPrepareOptionsMenu(_menu);
	}

	@Override
	public void onSaveInstanceState(Bundle oState){
		super.onSaveInstanceState(oState);
		Log.d(MainActivity.class.getName(),"onSaveInstanceState:"
				+ (oState == null ? "null" : "not null"));
		// The Float objects are unboxed into a primitive array because Bundle stores float[] under
		// "list", the key onCreate reads back.
		Float[] array = memList.toArray(new Float[memList.size()]);
		float[] floatArray = new float[array.length];
		for(int i = 0; i < array.length; i++){
			floatArray[i] = array[i];
		}
		oState.putFloatArray( "list",floatArray);
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.d(MainActivity.class.getName(), "onResume()");
		long intentCreated = getIntent().getLongExtra("created", 0);

		resumeKillFlag = 0;
		defaultTab = -1;

		// The intent's "created" stamp is applied only if it is newer than the last one stored.
		// For example, with an intent stamp of 1000 and a stored stamp of 900, the flags are read
		// and 1000 is saved; on a later resume with the same intent, 1000 > 1000 fails and the
		// flags stay 0 and -1.
		if ( intentCreated > 0){
			SharedPreferences preferences =
					PreferenceManager.getDefaultSharedPreferences(this);
			long created = preferences.getLong("intent_created", 0);
			if (intentCreated > created){

				String intentSource = getIntent().getStringExtra("source");
				Log.d(MainActivity.class.getName(),"intent_source=" + intentSource);

				resumeKillFlag = getIntent().getIntExtra(EXTRA_RESUMEKILLFLG, 0);
				Log.d(MainActivity.class.getName(), "resume_kill_flag=" + resumeKillFlag);

				defaultTab = getIntent().getIntExtra("default_tab", -1);
				Log.d(MainActivity.class.getName(), "default_tab=" + defaultTab);

				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("intent_created", intentCreated);
				editor.commit();
			}
		}
		// A pending kill, whether from the intent or from the preference, opens tab 0 unless the
		// intent chose a tab.
		if ((resumeKillFlag == 1 || startingKill == 1) && defaultTab < 0) {
			defaultTab = 0;
		}

		refreshTimer = new Timer(true);
		// Daemon timer, first run after 5 s and then every 5 s; it and its task are cancelled in
		// onPause, so each resume creates a fresh pair.
		refreshTimer.schedule(refreshTask = new RefreshTask(), 5000, 5000);

		//広告呼び出しのステータス更新
		if (adView != null) {
			adView.c ();
		}
	}

	@Override
	public void onPause(){
		//広告の呼び出しを停止する
		if (adView != null) {
			adView.b ();
		}

		super.onPause();
		Log.d(MainActivity.class.getName(),"onPause()");
		// Both the timer and the task are cancelled. The task's flag also stops any refresh
		// already posted to the Handler, and onResume builds a new pair each time.
		refreshTimer.cancel();
		refreshTimer = null;
		refreshTask.cancel();
	}

	@Override
	public void onStart(){
		super.onStart();
		Log.d(MainActivity.class.getName(),"onStart()");
	}

	@Override
	public void onStop(){
		super.onStop();
		Log.d(MainActivity.class.getName(),"onStop()");
	}

	@Override
	public void onLogSelected(long free){
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.main_menu, menu);
		searchMenuItem = menu.findItem( R.id.actionbar_appsearch );
		sortMenuItem = menu.findItem( R.id.actionbar_appsort);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pItem){
		int id = pItem.getItemId();
		Log.d(MainActivity.class.getName(), "onOptionsItemSelected():" + id );

		DialogFragment dialog = null;
		String tag=null;
		if (id == R.id.actionbar_appsearch) {
			dialog = new SearchDialog();
			tag = "appsearch";
		} else if ( id == R.id.actionbar_appsort ) {
			dialog = new SortDialog();
			tag = "appsort";
		}
		if ( dialog != null ){
			dialog.show( getFragmentManager(), tag );
		}

		// The superclass result is returned even after a dialog is shown, so the item is not
		// reported as consumed here.
		return super.onOptionsItemSelected(pItem);
	}

	@Override
	public List<KillRecord> load(){
		if(killRecords == null){
			loadKillRecords();
		}
		return killRecords;
	}

	public final void loadKillRecords(){
		// Reusing and clearing the existing list keeps it the same object that load() already
		// handed out.
		if(killRecords == null){
			killRecords = Collections.synchronizedList(new LinkedList<KillRecord>());
		}
		else{
			killRecords.clear();
		}
		KillLogHelper helper = new KillLogHelper(MainActivity.this);
		SQLiteDatabase db = helper.getWritableDatabase();
		// The column order matches the KillRecord constructor arguments (total, before, after,
		// mode, created). An empty table leaves the list empty.
		Cursor cursor =
				db.query("kill_log",
						new String[]{"total_mem","before_mem","after_mem","mode","created"},
						"",null,null,null,"created DESC");
		cursor.moveToFirst();
		for(int i =0; i < cursor.getCount(); i++){
			cursor.moveToPosition(i);
			KillRecord record = new KillRecord(
					cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
					cursor.getInt(3), cursor.getLong(4));
			killRecords.add(record);
		}
		cursor.close();
		// drop records older than 30 days
		int ONE_MONTH_SEC = 60 * 60 * 24 * 30;
		// created is in seconds, so the cutoff is now in seconds minus 2,592,000. For example, at
		// 1,700,000,000 s, rows with created < 1,697,408,000 are deleted.
		int limit = (int)(System.currentTimeMillis() /1000) - ONE_MONTH_SEC;
		db.delete("kill_log", "created<" + limit, null);
	}

	/**
	 * Timer callbacks run on the timer's own thread, so the task passes the real work to a
	 * Handler.
	 */
	public class RefreshTask extends TimerTask{
		public boolean cancelled = false;
		/**
		 * Built in onResume on the main thread, so posted runnables run on the UI thread.
		 */
		public Handler handler = new Handler();

		@Override
		public void run(){
			if(cancelled){
				return;
			}
			handler.post(new Runnable(){
				@Override
				public void run(){
					try{
						// Checked again here because a runnable posted just before onPause could
						// otherwise still run after the task was cancelled.
						if(!cancelled){
							MainWidgetProvider.updateWidget(MainActivity.this);
							MainService.updateNotification(MainActivity.this);
						}
					} catch (Exception e){
						// ignore
					}
				}
			});
		}

		@Override
		public boolean cancel(){
			// Sets the flag before the Timer cancel so that both run() and any runnable already
			// queued see it.
			cancelled = true;
			return super.cancel();
		}
	}
}
