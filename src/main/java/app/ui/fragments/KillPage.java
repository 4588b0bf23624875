/*
 * Runs the kill screen. A click on the button, or a flag the activity set before resume, starts a
 * KillTask on the thread pool. The task reports back through setProgressSize, onProgress and
 * onFinished, which move the bar, the package label and the count. The task lives on MainActivity,
 * so a recreated fragment rebinds to it in onActivityCreated. Between onResume and onPause a
 * daemon Timer fires MemoryUpdateTask, which posts memory refreshes to a main-thread Handler. The
 * button's enabled state is the shared signal: while it is disabled a run is in progress.
 */
package app.ui.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import support.util.Utils;

import app.dialog.DetailsDialog;
import app.dialog.ReviewDialog;
import app.model.MemoryStatus;
import app.task.KillTask;

import com.dalnoto.smarttaskkiller.MainApplication;
import com.dalnoto.smarttaskkiller.R;
import com.dalnoto.smarttaskkiller.view.MainActivity;
import com.dalnoto.smarttaskkiller.view.MemGraphView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that starts a kill run, shows its progress and refreshes the memory figures every 500
 * ms while resumed. It is the KillTask's progress listener.
 */
public class KillPage extends Fragment implements View.OnClickListener,
		KillTask.ProgressListener {

	/**
	 * Set in onCreateView and never cleared by the code shown, so they keep pointing at the last
	 * inflated views.
	 */
	public View rootView;
	public ImageButton killButton;
	public TextView mainText;
	public TextView mainNumText;
	public TextView packageText;
	public TextView numText;
	public TextView freeText;
	public TextView totalText;
	public TextView usedText;
	
	public TextView usedUnitText;
	public TextView freeUnitText;
	public TextView totalUnitText;
	
	public ProgressBar progressBar;
	public MemGraphView memGraph;
	/**
	 * Starts at 1 so the progress bar and the "n/max" text have a nonzero maximum before
	 * setProgressSize is called.
	 */
	public int progressMax = 1;

	/**
	 * Both are null while paused. onResume creates the pair and onPause cancels and clears them
	 * together.
	 */
	public TimerTask updateTask = null;
	public Timer updateTimer = null;
	/**
	 * Non-null only from startKill until onFinished or onDestroy, whichever comes first.
	 */
	public AnimationDrawable buttonAnimation;

	/**
	 * A tap on either headline text opens the details dialog. The kill button starts a run and
	 * stays disabled until onFinished, so a second tap during a run cannot start another.
	 */
	@Override
	public void onClick(View v) {
		if (v == mainText || v == mainNumText) {
			DialogFragment newFragment = new DetailsDialog();
			newFragment.show(this.getFragmentManager(), "detail");
		} else if (v == killButton) {
			this.startKill((MainActivity) getActivity());
		}
	}
	

	/**
	 * The task is stored on the activity as killTask, so a recreated fragment can rebind to
	 * it in onActivityCreated.
	 */
	public final void startKill(MainActivity activity) {
		KillTask task = new KillTask(activity,
				((MainApplication) activity.getApplication()).getGroups(true), 0);
		activity.killTask = task;
		task.progressListener = this;
		// Progress goes to this fragment and the result goes to the activity, so results still
		// arrive after onDestroy clears progressListener.
		task.resultListener = activity;
		// The thread-pool executor runs the task in parallel instead of queuing it behind other
		// AsyncTasks on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// review
		int rateMod = PreferenceManager.getDefaultSharedPreferences(
				activity).getInt("user_num", 0) % 100;
		// A negative user_num gives a negative remainder, so only values whose remainder is 80..99
		// go on to the review checks.
		if (rateMod >= 80) {
			Log.d("review", "1");
			// Seconds, the same unit as the 86400 one-day offsets and the stored times compared
			// below.
			long nowTime = System.currentTimeMillis() / 1000;
			int reviewed = PreferenceManager.getDefaultSharedPreferences(
					activity).getInt("user_reviewed", 0);
			long skip = PreferenceManager.getDefaultSharedPreferences(activity)
					.getLong("user_review_skiptime", 0);
			// Times are in seconds. With reviewed == 1 and a skip time of 1000, the dialog is
			// possible only once now exceeds 87400, one day later.
			if ((reviewed == 0 || (reviewed == 1 && skip + 86400 < nowTime))) {
				Log.d("review", "2");
				long firsttime = PreferenceManager.getDefaultSharedPreferences(
						activity).getLong("first_open_time", 0);
				// A first_open_time of 0 means it was never recorded and never passes.
				if (firsttime > 0 && firsttime + 86400 < nowTime) {
					Log.d("review", "3");
					// Needs more than five kill records, so six or more, before ReviewDialog is
					// shown.
					if (activity.killRecords != null
							&& activity.killRecords.size() > 5) {
						DialogFragment newFragment = new ReviewDialog();
						newFragment.show(activity.getFragmentManager(), "review");
					}
				}
			}
		}

		// The button stays disabled until onFinished. While it is disabled, the timer refresh
		// shows the optimizing text instead of the memory description.
		progressBar.setVisibility(View.VISIBLE);
		killButton.setEnabled(false);
		mainText.setText(R.string.kill_btn_optimizing);
		killButton.setImageResource(R.drawable.button2_animation);
		// Kept so onFinished and onDestroy can stop it and clear its callback.
		buttonAnimation = (AnimationDrawable) killButton.getDrawable();
		buttonAnimation.start();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(KillPage.class.getName(), "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(KillPage.class.getName(), "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(KillPage.class.getName(), "onCreateView");

		// With a null parent, the root layout parameters of kill_fragment are not resolved against
		// a container.
		rootView = inflater.inflate(R.layout.kill_fragment, null);
		Log.d(KillPage.class.getName(), "onCreateView:1");
		// Loaded from the asset each time the view is created, then applied to every text view
		// below.
		final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"Roboto-Light.ttf");

		memGraph = (MemGraphView) rootView.findViewById(R.id.mem_view);

		killButton = (ImageButton) rootView.findViewById(R.id.kill_btn);
		killButton.setOnClickListener(this);
		
		mainNumText = (TextView) rootView.findViewById(R.id.main_num_text);
		mainNumText.setTypeface(tf);
		mainNumText.setOnClickListener(this);
		
		mainText = (TextView) rootView.findViewById(R.id.main_text);
		mainText.setTypeface(tf);
		mainText.setOnClickListener(this);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
		packageText = (TextView) rootView.findViewById(R.id.package_text);
		packageText.setTypeface(tf);
		numText = (TextView) rootView.findViewById(R.id.num_text);
		numText.setTypeface(tf);
		usedText = (TextView) rootView.findViewById(R.id.used_text);
		usedText.setTypeface(tf);
		
		usedUnitText = (TextView) rootView.findViewById(R.id.used_unit_text);
		usedUnitText.setTypeface(tf);
		freeText = (TextView) rootView.findViewById(R.id.free_text);
		freeText.setTypeface(tf);
		
		freeUnitText = (TextView) rootView.findViewById(R.id.free_unit_text);
		freeUnitText.setTypeface(tf);
		totalText = (TextView) rootView.findViewById(R.id.total_text);
		totalText.setTypeface(tf);
		
		totalUnitText = (TextView) rootView.findViewById(R.id.total_unit_text);
		totalUnitText.setTypeface(tf);
		

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(KillPage.class.getName(), "onActivityCreated");
		MainActivity activity = (MainActivity) getActivity();
		// The graph is handed the activity's memList again each time the view is recreated.
		memGraph.setList(activity.memList);
		// True only when a task has been stored on the activity. The fragment becomes its listener
		// again and shows the running state while the task runs, else the finished state.
		// Otherwise the progress area is reset for a new run.
		if (activity.killTask != null) {
			activity.killTask.progressListener = this;
		}
		boolean active = activity.killTask != null;
		if (active && activity.killTask.getStatus() != AsyncTask.Status.FINISHED) {
			// The new progress bar never received setProgressSize, so its max is restored from the
			// task's process count.
			setProgressSize(activity.killTask.processes.size());
			progressBar.setVisibility(View.VISIBLE);
			killButton.setEnabled(false);
		} else if (active) {
			// A task that already finished is shown as done, with the button enabled again.
			this.onFinished();
		} else {
			Log.d(KillPage.class.getName(), "prepareProgress");
			progressBar.setProgress(0);
			// Progress 0 of 1 keeps the bar empty while it is hidden until the next run.
			progressBar.setMax(1);
			progressBar.setVisibility(View.INVISIBLE);
			packageText.setText("");
			numText.setText("");
			killButton.setEnabled(true);
			killButton.setImageResource(R.drawable.button1);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(KillPage.class.getName(), "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(KillPage.class.getName(), "onResume");

		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			boolean d = false;
			// Each flag is cleared before the kill starts, so a flag triggers only one run. With
			// both flags set, still only one kill starts.
			if (activity.resumeKillFlag == 1) {
				activity.resumeKillFlag = 0;
				d = true;
			}
			boolean d1 = false;
			if (activity.startingKill == 1) {
				activity.startingKill = 0;
				d1 = true;
			}
			if (d || d1) {
				this.startKill(activity);
			}
		}

		// Created only when null, so repeated resumes never stack timers. The daemon timer first
		// fires after 100 ms, then every 500 ms.
		if (updateTimer == null) {
			updateTimer = new Timer(true);
			// Constructed here on the main thread, so its Handler posts every refresh back to the
			// main looper.
			updateTask = new MemoryUpdateTask();
			updateTimer.schedule(updateTask, 100, 500);
		}

	}

	@Override
	public void onPause() {
		if (updateTimer != null) {
			// A cancelled Timer cannot schedule again, which is why both fields are cleared and
			// replaced on the next resume.
			updateTimer.cancel();
			updateTimer.purge();
			// Cancelling the task also sets its cancelled flag, so refreshes already posted to the
			// handler skip their updates. Nulling both fields lets onResume create a new pair.
			updateTask.cancel();
			updateTask = null;
			updateTimer = null;
		}
		super.onPause();
		Log.d(KillPage.class.getName(), "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(KillPage.class.getName(), "onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(KillPage.class.getName(), "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(KillPage.class.getName(), "onDestroy");
		// Stops the frames and clears the drawable's callback so it no longer refers to the
		// button.
		if (buttonAnimation != null) {
			buttonAnimation.stop();
			buttonAnimation.setCallback(null);
			buttonAnimation = null;
		}

		// Detaches from the running task so later progress calls do not reach this destroyed
		// fragment.
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null && activity.killTask != null) {
			activity.killTask.progressListener = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(KillPage.class.getName(), "onDetach");
	}

	@Override
	public void onFinished() {
		Log.d(KillPage.class.getName(), "endProgress");
		if (progressBar != null) {
			// If setProgressSize was never called, progressMax is still 1, so the bar fills and
			// the text reads 1/1.
			progressBar.setMax(progressMax);
		}
		if (progressBar != null) {
			progressBar.setProgress(progressMax);
		}
		if (packageText != null) {
			packageText.setText(R.string.kill_progress_done);
		}
		if (numText != null) {
			// Shows the run as complete, e.g. "12/12" when setProgressSize was given 12.
			numText.setText(progressMax + "/" + progressMax);
		}

		// No null check here, so the view must already be created.
		killButton.setEnabled(true);
		killButton.setImageResource(R.drawable.button1);

		if (buttonAnimation != null) {
			buttonAnimation.stop();
			buttonAnimation.setCallback(null);
			buttonAnimation = null;
		}

		// One immediate refresh. run() only posts to the handler, so the work happens on the
		// handler's thread.
		MemoryUpdateTask task = new MemoryUpdateTask();
		// This task is never scheduled or cancelled, so its cancelled flag stays false and every
		// refresh step runs.
		task.run();
	}

	@Override
	public void setProgressSize(int maxProgress) {
		Log.d(KillPage.class.getName(), "setProgressSize");
		// Kept for the "i/max" text and for the final state shown in onFinished.
		progressMax = maxProgress;
		progressBar.setMax(maxProgress);
	}

	@Override
	public void onProgress(int i, String processName) {
		Log.d(KillPage.class.getName(), "setProgress");
		if (progressBar != null) {
			progressBar.setProgress(i);
		}
		if (packageText != null) {
			// The kill_progress_doing string is followed directly by the process name, with no
			// separator added.
			packageText.setText(getActivity().getString(
					R.string.kill_progress_doing) + processName);
		}
		if (numText != null) {
			// With progressMax 12 and i 5, the count reads 5/12.
			numText.setText(i + "/" + progressMax);
		}
	}

	/**
	 * The Handler binds to the looper of the thread that constructs the task. The ActivityManager
	 * is fetched at construction, so the fragment must be attached then.
	 */
	public class MemoryUpdateTask extends TimerTask {
		/**
		 * Set by cancel() and checked before posting and again at each stage of the posted
		 * refresh.
		 */
		public boolean cancelled = false;
		public Handler handler = new Handler();
		public ActivityManager activityManager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);

		@Override
		public boolean cancel() {
			// The flag is set because TimerTask.cancel cannot withdraw runnables already posted to
			// the handler. The flag makes those runnables skip their work.
			this.cancelled = true;
			return super.cancel();
		}

		@Override
		public void run() {

			if (!cancelled) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Any exception during a refresh is caught and ignored. The views keep
						// their old values until the next tick.
						try {
							// cancelled is checked again at each stage because the task can be
							// cancelled after this runnable was posted.
							if (!cancelled) {
								MemoryStatus status = new MemoryStatus(
										activityManager);
								String upPercentStr;

								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(getActivity());
								String numTypeStr = prefs.getString(
										"numtext_type", "used");

								// Any stored value other than used selects the free percentage.
								if (numTypeStr.equals("used")) {
									// Both figures truncate. A freeRatio of 0.375 shows 62% used
									// (from 62.5) or 37% free.
									upPercentStr = getString(R.string.mem_usedPercent)
											+ " "
											+ (int) (100.0f - status.freeRatio * 100.0f)
											+ "%";
								} else {
									upPercentStr = getString(R.string.mem_freePercent)
											+ " "
											+ (int) (status.freeRatio * 100)
											+ "%";
								}
								if (mainNumText != null) {
									mainNumText.setText(upPercentStr);
								}
								// Enabled means no run is in progress: startKill disables the
								// button and onFinished enables it.
								if (killButton.isEnabled()) {
									if (mainText != null) {
										mainText.setText(status
												.describe(getActivity()));
									}
								} else {
									if (mainText != null) {
										mainText.setText(R.string.kill_btn_optimizing);
									}
								}

								if (!cancelled) {
									// formatSize joins number and unit with one space, so 1536
									// bytes splits into 1.5 and KB.
									String usedStr = Utils
											.formatSize(status.usedMem);
									String availStr = Utils
											.formatSize(status.availMem);
									String totalStr = Utils
											.formatSize(status.totalMem);

									// Only a result with exactly two space-separated parts updates
									// the value and unit views. Any other shape leaves them as
									// they were.
									String[] usedstr = usedStr.split(" ");
									String[] availstrs = availStr
											.split(" ");
									String[] totalstr = totalStr.split(" ");

									if (!cancelled) {

										if (usedstr.length == 2) {
											if (usedText != null) {
												usedText.setText(usedstr[0]);
											}
											
											if (usedUnitText != null) {
												usedUnitText
														.setText(usedstr[1]);
											}
										}
										if (availstrs.length == 2) {
											if (freeText != null) {
												freeText
														.setText(availstrs[0]);
											}
											
											if (freeUnitText != null) {
												freeUnitText
														.setText(availstrs[1]);
											}
										}
										if (totalstr.length == 2) {
											if (totalText != null) {
												totalText.setText(totalstr[0]);
											}
											if (totalUnitText != null) {
												totalUnitText
														.setText(totalstr[1]);
											}
										}

									}
								}
							}
						} catch (Exception e) {
						}
					}
				});
			}
		}
	}

}
