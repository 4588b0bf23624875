/*
 * Robolectric tests of app start and the main screen. Each test installs five packages through
 * Phone, two of them sharing uid 10104, marks one as home, and closes everything afterwards.
 * LazyApplication defers creating MainApplication until getApplication is called, so a test can
 * write preferences first. The tests cover the default spared set, the process groups and app
 * titles, tab titles, shortcut broadcasts, the saved memory samples, and outside intents that must
 * start a kill only once.
 */
package com.dalnoto.smarttaskkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.ProcessGroup;

import support.util.Utils;

import com.dalnoto.smarttaskkiller.view.MainActivity;
import com.dalnoto.smarttaskkiller.view.QuickKillActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** J1 app process start, J2 main screen, J18 opened from outside. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {

    @Before
    public void setUp() {
        Phone.reset();
        Phone.install("com.example.mail", "Mail", 10101, 3_000_000);
        Phone.install("jp.naver.line.android", "Line", 10102, 2_000_000);
        Phone.install("com.example.home", "Home", 10103, 1_000_000);
        Phone.install("com.example.shared1", "Shared 1", 10104, 1_000_000);
        Phone.install("com.example.shared2", "Shared 2", 10104, 1_000_000);
        Phone.home("com.example.home");
    }

    @After
    public void tearDown() {
        Phone.closeAll();
    }

    @Test
    public void appProcessBuildsGroupsAndSparesDefaults() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

        // The default spared set holds the second installed package, the home package and two
        // built-in package names that are not installed here.
        assertEquals(new HashSet<>(Arrays.asList("jp.naver.line.android", "com.android.smspush",
                        "com.google.android.launcher", "com.example.home")),
                Phone.prefs().getStringSet("not_kill_targets", null));
        List<String> labels = new ArrayList<>();
        // Five installs give three groups in this order, and the two packages on uid 10104 produce
        // no entry.
        for (ProcessGroup group : app.getGroups(false)) labels.add(group.getPackageName());
        assertEquals(Arrays.asList("com.example.mail", "jp.naver.line.android", "com.example.home"), labels);
        // Only one group passes getGroups(true), and uid 10102 is marked as not a kill target.
        assertEquals(1, app.getGroups(true).size());
        assertFalse(app.processGroups.get(10102).killTarget);

        // Waits up to 10 seconds for the background app load, then checks the title, the icon and
        // a typical-name entry that joins package and title with <:>.
        app.appLoadTask.get(10, TimeUnit.SECONDS);
        assertEquals("Mail", app.appInfos.get("com.example.mail").title);
        assertNotNull(app.appInfos.get("com.example.mail").icon);
        assertTrue(Phone.prefs().getStringSet("temp_typical_name", null).contains("com.example.mail<:>Mail"));
    }

    @Test
    public void storedSparedSetIsKeptAcrossStarts() throws Exception {
        // saved by an earlier run of the app
        Files.write(Phone.prefsFile(), ("<map><set name=\"not_kill_targets\"><string>com.example.mail</string></set></map>").getBytes());

        // The application is created after the file is written, so the stored set is used instead
        // of the default one.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

        assertEquals(new HashSet<>(Arrays.asList("com.example.mail")), app.notKillTargets);
        assertFalse(app.processGroups.get(10101).killTarget);
        assertTrue(app.processGroups.get(10102).killTarget);
    }

    @Test
    public void launcherStartShowsMainScreenAndSendsShortcutsOnce() {
        MainActivity activity = Phone.launch(Phone.launcher()).get();

        assertEquals("Task Cleaner", activity.getActionBar().getTitle());
        ViewGroup tabs = activity.mainFragment.tabLayout.tabStrip;
        String[] titles = {"Kill", "Log", "Apps", "Settings"};
        assertEquals(4, tabs.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i).findViewById(R.id.tab_text)).getText());
        }
        assertFalse(activity.loadingDialog.isShowing());
        // The first launch records first_open_time and a user_num from 1 to 10,000,000, the value
        // startKill takes modulo 100 before considering ReviewDialog.
        assertTrue(Phone.prefs().getLong("first_open_time", 0) > 0);
        int userNum = Phone.prefs().getInt("user_num", 0);
        assertTrue(userNum >= 1 && userNum <= 10_000_000);
        // One shortcut to the main screen and one to quick kill, in that order.
        assertEquals(Arrays.asList(MainActivity.class.getName(), QuickKillActivity.class.getName()), shortcuts());

        // A second launch sends no more shortcuts and keeps the same user_num.
        Phone.launch(Phone.launcher());
        assertEquals(2, shortcuts().size());
        assertEquals(userNum, Phone.prefs().getInt("user_num", 0));

        // the tab strip's own plain text tabs, with no tab layout
        activity.mainFragment.tabLayout.tabViewLayoutId = 0;
        activity.mainFragment.tabLayout.setViewPager(activity.mainFragment.viewPager);
        assertEquals("Log", ((TextView) tabs.getChildAt(1)).getText());
    }

    @Test
    public void leavingBeforeTheAdReportsBackClosesItsDialog() {
        RuntimeEnvironment.getApplication();
        // Created but not resumed, so the loading dialog is still showing, and destroying the
        // activity must dismiss it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Phone.launcher()).create();
        assertTrue(controller.get().loadingDialog.isShowing());
        controller.destroy();
        assertFalse(controller.get().loadingDialog.isShowing());
    }

    static List<String> shortcuts() {
        List<String> targets = new ArrayList<>();
        // Gathers the target class of every INSTALL_SHORTCUT broadcast sent so far in the test.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                Intent target = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                targets.add(target.getComponent().getClassName());
            }
        }
        return targets;
    }

    @Test
    public void memorySamplesSurviveRestartSkippingBadEntries() {
        RuntimeEnvironment.getApplication();
        // The samples are colon-separated percentages. The bad entry oops is dropped, and 85 and
        // 42 load as 0.85 and 0.42.
        Phone.prefs().edit().putString("last_memList", "85:oops:42").commit();

        ActivityController<MainActivity> controller = Phone.launch(Phone.launcher());
        assertEquals(Arrays.asList(0.85f, 0.42f), controller.get().memList);
        controller.get().memList.add(0.5f);
        // Closing the activity writes the samples back as percentages, so the added 0.5 is stored
        // as 50, giving 85:42:50.
        controller.pause().stop().destroy();

        assertEquals("85:42:50", Phone.prefs().getString("last_memList", ""));
    }

    @Test
    public void outsideIntentKillsOnceAndOpensItsTabOnce() {
        RuntimeEnvironment.getApplication();
        Intent kill = Utils.createKillIntent("widget", RuntimeEnvironment.getApplication());
        // Launching the same kill intent twice starts only one kill and adds a single log row.
        assertNotNull(Phone.launch(kill).get().killTask);
        assertNull(Phone.launch(kill).get().killTask);
        assertEquals(1, Phone.logRows());

        Intent settings = Utils.createIntent("notification", RuntimeEnvironment.getApplication())
                .putExtra("created", System.currentTimeMillis() + 1).putExtra("default_tab", 3);
        assertEquals(3, Phone.launch(settings).get().mainFragment.viewPager.getCurrentItem());
        assertEquals(0, Phone.launch(settings).get().mainFragment.viewPager.getCurrentItem());

        // the notification's kill button, with the main screen left on the Settings tab
        ActivityController<MainActivity> controller = Phone.launch(Phone.launcher());
        controller.get().mainFragment.viewPager.setCurrentItem(3, false);
        Phone.idle();
        controller.pause().stop();
        // A kill request delivered to the stopped activity returns it to the Kill tab after
        // restart and resume, adds a second log row, and gives the record at index 0 mode 0.
        controller.newIntent(Utils.createKillIntent("notification", RuntimeEnvironment.getApplication())).restart().resume();
        Phone.idle();
        assertEquals(0, controller.get().mainFragment.viewPager.getCurrentItem());
        assertEquals(2, Phone.logRows());
        assertEquals(0, controller.get().killRecords.get(0).mode);
    }

    @Test
    public void killOnStartSettingKillsAtEveryStart() {
        RuntimeEnvironment.getApplication();
        // With starting_kill on, every start of the activity kills, including the restart below.
        Phone.prefs().edit().putBoolean("starting_kill", true).commit();

        ActivityController<MainActivity> controller = Phone.launch(Phone.launcher());
        assertEquals(1, Phone.logRows());
        controller.pause().stop();
        controller.newIntent(Phone.launcher()).restart().start().resume();
        Phone.idle();
        assertEquals(2, Phone.logRows());
    }
}
