/*
 * Checks the Kill and Log pages of MainActivity and the review prompt under Robolectric, with two
 * apps installed in each test. Kill records are written straight into the kill_log table through
 * KillLogHelper. This lets the tests check the Log page's text, its newest-first order, its
 * deletion of old rows and its reload on resume, and gives the review prompt a history to count.
 * Memory figures come from Phone.memory and reach the pages as used or free percentages, chosen by
 * the numtext_type preference.
 */
package com.dalnoto.smarttaskkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.database.KillLogHelper;
import app.model.KillRecord;
import app.model.MemoryStatus;
import app.ui.fragments.KillLogPage;
import app.ui.fragments.KillPage;

import com.dalnoto.smarttaskkiller.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/** J3 live Kill tab, J4 manual kill, J5 details dialog, J6 Log tab, J11 review prompt. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class KillTabTest {

    /**
     * One day in seconds; created times, skip times and open times here are all in seconds.
     */
    static final long DAY = 86_400;

    @Before
    public void setUp() {
        Phone.reset();
        Phone.install("com.example.mail", "Mail", 10101, 3_000_000);
        Phone.install("jp.naver.line.android", "Line", 10102, 2_000_000);
    }

    @After
    public void tearDown() {
        Phone.closeAll();
    }

    /**
     * Page 0 of the main pager holds the Kill page.
     */
    static KillPage killTab(MainActivity activity) {
        return (KillPage) activity.mainFragment.adapter.getFragment(activity.mainFragment.viewPager, 0);
    }

    /**
     * Inserts a kill record whose first field is 2000, against which the before and after free
     * figures become percentages: 500 free is 75% used. Mode 0 shows as Manual, 1 as Auto and 2 as
     * Quick.
     */
    static void log(long before, long after, int mode, long created) {
        new KillLogHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert("kill_log", "", new KillRecord(2000, before, after, mode, created).toContentValues());
    }

    @Test
    public void killTabShowsLiveMemoryFigures() throws Exception {
        KillPage tab = killTab(Phone.launch(Phone.launcher()).get());
        // The figures show after a short wait: 4 GB total with 1.5 GB free gives 2.5 GB used, and
        // 62.5% shows as 62.
        Phone.wait(400);

        assertEquals("Used 62%", tab.mainNumText.getText().toString());
        assertEquals("Memory is very good.", tab.mainText.getText().toString());
        assertEquals("2.5 GB 1.5 GB 4.0 GB", tab.usedText.getText() + " " + tab.usedUnitText.getText() + " "
                + tab.freeText.getText() + " " + tab.freeUnitText.getText() + " "
                + tab.totalText.getText() + " " + tab.totalUnitText.getText());

        // With the free type and 1 of 4 GiB free, a refresh within the 1100 ms wait shows Free 25%
        // and a poorer comment.
        Phone.prefs().edit().putString("numtext_type", "free").commit();
        Phone.memory(4L << 30, 1L << 30);
        Phone.wait(1100);
        assertEquals("Free 25%", tab.mainNumText.getText().toString());
        assertEquals("Memory is fair.", tab.mainText.getText().toString());
    }

    @Test
    public void memoryCommentFollowsFreeRatioBuckets() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The total is 1000, so each free value is in tenths of a percent. 49 and 50 mark the edge
        // of the first bucket, and 399 and 400 the edge of the last one, which runs up to all
        // memory free.
        long[] free = {49, 50, 120, 399, 400, 1000};
        int[] comment = {R.string.mem_comment_1, R.string.mem_comment_2, R.string.mem_comment_3,
                R.string.mem_comment_8, R.string.mem_comment_9, R.string.mem_comment_9};
        for (int i = 0; i < free.length; i++) {
            Phone.memory(1000, free[i]);
            assertEquals(app.getString(comment[i]), new MemoryStatus(manager).describe(app));
        }
    }

    @Test
    public void killButtonKillsCheckedAppsAndTopsTheLog() {
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        KillPage tab = killTab(activity);

        tab.killButton.performClick();
        Phone.idle();

        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Mail is the package killed, and the counter reads 1/1.
        assertEquals("com.example.mail", shadowOf(manager).getBackgroundPackage());
        assertEquals("1/1", tab.numText.getText().toString());
        assertEquals("Done", tab.packageText.getText().toString());
        assertTrue(tab.killButton.isEnabled());
        assertEquals(1, Phone.logRows());
        KillLogPage log = (KillLogPage) activity.mainFragment.adapter.getFragment(activity.mainFragment.viewPager, 1);
        KillRecord top = log.adapter.getItem(0);
        assertEquals(1, log.adapter.getCount());
        assertEquals(0, top.mode);
        // Before and after both hold 1.5 GiB, 3 shifted left by 29, because the memory figures do
        // not change during the kill.
        assertEquals(3L << 29, top.beforeMem);
        assertEquals(3L << 29, top.afterMem);
    }

    @Test
    public void percentOpensMemoryDetails() {
        KillPage tab = killTab(Phone.launch(Phone.launcher()).get());

        // Tapping the percentage opens a dialog that lists raw memory fields.
        tab.mainNumText.performClick();
        Phone.idle();

        String details = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(details, details.startsWith("free(rate) : "));
        assertTrue(details, details.contains("memtotal : "));
    }

    @Test
    public void logTabListsRecordsNewestFirstAndDropsOldOnes() {
        // Three recent records with different modes and after values, plus one that is 31 days
        // old.
        long now = System.currentTimeMillis() / 1000;
        log(500, 1000, 0, now - 300);
        log(500, -1, 2, now - 100);
        log(1000, 1500, 1, now - 200);
        log(500, 500, 1, now - 31 * DAY);
        Phone.prefs().edit().putString("numtext_type", "used").commit();

        ActivityController<MainActivity> controller = Phone.launch(Phone.launcher());
        MainActivity activity = controller.get();
        KillLogPage page = (KillLogPage) activity.mainFragment.adapter.getFragment(activity.mainFragment.viewPager, 1);

        // Newest first by created time. 500 free of 2000 is Used 75%, an after value of -1 shows
        // as (unknown), and the old record comes last.
        String[] rows = {"[Quick] Used 75% -> (unknown)", "[Auto] Used 50% -> 25%",
                "[Manual] Used 75% -> 50%", "[Auto] Used 75% -> 75%"};
        assertEquals(4, page.adapter.getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = page.adapter.getView(i, null, page.getListView());
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.mem_row)).getText().toString());
        }
        // The 31-day record is still listed but has already been deleted from the table, which
        // leaves 3 rows.
        assertEquals(3, Phone.logRows());
        // Switching to free affects rows as they are next built: 500 free of 2000 is Free 25%.
        Phone.prefs().edit().putString("numtext_type", "free").commit();
        View row = page.adapter.getView(0, null, page.getListView());
        assertEquals("[Quick] Free 25% -> (unknown)", ((TextView) row.findViewById(R.id.mem_row)).getText().toString());

        // left on the Log tab while a quick kill is logged elsewhere
        activity.mainFragment.viewPager.setCurrentItem(1);
        Phone.idle();
        shadowOf(page.getListView()).populateItems();
        // A stop and restart with the Log page current reloads the list, so the quick record
        // inserted in between comes first: 1000 to 1500 free of 2000 is Free 50% -> 75%.
        controller.pause().stop();
        log(1000, 1500, 2, now);
        controller.restart().resume();
        Phone.idle();
        shadowOf(page.getListView()).populateItems();
        row = page.getListView().getChildAt(0);
        assertEquals("[Quick] Free 50% -> 75%", ((TextView) row.findViewById(R.id.mem_row)).getText().toString());
    }

    @Test
    public void emptyLogTabShowsTheFirstKillLoggedWhileAway() {
        ActivityController<MainActivity> controller = Phone.launch(Phone.launcher());
        MainActivity activity = controller.get();
        KillLogPage page = (KillLogPage) activity.mainFragment.adapter.getFragment(activity.mainFragment.viewPager, 1);
        // An empty list must still pick up a record inserted while the activity was stopped.
        assertEquals(0, page.adapter.getCount());

        controller.pause().stop();
        log(1000, 1500, 2, System.currentTimeMillis() / 1000);
        controller.restart().resume();
        Phone.idle();
        assertEquals(1, page.adapter.getCount());
    }

    /** Launches with six log records, sets the review state, kills; true when the prompt shows. */
    static boolean reviewAfterKill(int userNum, int reviewed, long skipAgo, long firstOpenAgo, int records) {
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < records; i++) log(500, 500, 0, now - 10 - i);
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        // Set after launch and before the kill; a negative firstOpenAgo stores 0 as the first open
        // time.
        Phone.prefs().edit().putInt("user_num", userNum).putInt("user_reviewed", reviewed)
                .putLong("user_review_skiptime", now - skipAgo)
                .putLong("first_open_time", firstOpenAgo < 0 ? 0 : now - firstOpenAgo).commit();
        killTab(activity).startKill(activity);
        Phone.idle();
        // Emptying kill_log keeps the next call's record count exact.
        new KillLogHelper(activity).getWritableDatabase().delete("kill_log", "", null);
        // The prompt counts as shown when the kill leaves a fragment tagged review.
        return activity.getFragmentManager().findFragmentByTag("review") != null;
    }

    @Test
    public void reviewPromptNeedsEveryCondition() {
        RuntimeEnvironment.getApplication();
        // The prompt shows for 185 users with no answer, and for 80 users after a skip two days
        // back. It is stopped by 179 users, a negative count, answers 2 and 3, a skip half a day
        // back, a first open half a day back or unset, or five records.
        assertTrue(reviewAfterKill(185, 0, 0, 2 * DAY, 6));
        assertTrue(reviewAfterKill(80, 1, 2 * DAY, 2 * DAY, 6));
        assertFalse(reviewAfterKill(179, 0, 0, 2 * DAY, 6));
        assertFalse(reviewAfterKill(-85, 0, 0, 2 * DAY, 6));
        assertFalse(reviewAfterKill(85, 2, 2 * DAY, 2 * DAY, 6));
        assertFalse(reviewAfterKill(85, 3, 2 * DAY, 2 * DAY, 6));
        assertFalse(reviewAfterKill(85, 1, DAY / 2, 2 * DAY, 6));
        assertFalse(reviewAfterKill(85, 0, 0, DAY / 2, 6));
        assertFalse(reviewAfterKill(85, 0, 0, -1, 6));
        assertFalse(reviewAfterKill(85, 0, 0, 2 * DAY, 5));
    }

    /**
     * Launches, shows the review dialog directly under the review tag, and presses one of its
     * buttons.
     */
    static void press(int button) {
        MainActivity activity = Phone.launch(Phone.launcher()).get();
        new app.dialog.ReviewDialog().show(activity.getFragmentManager(), "review");
        Phone.idle();
        DialogFragment review = (DialogFragment) activity.getFragmentManager().findFragmentByTag("review");
        review.getDialog().findViewById(button).performClick();
        Phone.idle();
    }

    @Test
    public void reviewButtonsStoreTheAnswer() {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;

        // OK stores 3 with the current time and opens the store's market URI.
        press(R.id.review_button_ok);
        assertEquals(3, Phone.prefs().getInt("user_reviewed", 0));
        assertTrue(Phone.prefs().getLong("user_reviewed_time", 0) >= now);
        assertEquals(Uri.parse("market://details?id=com.dalnoto.smarttaskkiller"),
                shadowOf((android.app.Application) app).getNextStartedActivity().getData());

        // Once unresolved starts throw and only a browser handles the store's web page, OK falls
        // back to that page.
        shadowOf((android.app.Application) app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.dalnoto.smarttaskkiller"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        press(R.id.review_button_ok);
        assertEquals(web.getData(), shadowOf((android.app.Application) app).getNextStartedActivity().getData());

        // Cancel stores 1 and a skip time, after which a prompt can come again two days later but
        // not half a day later.
        press(R.id.review_button_cancel);
        assertEquals(1, Phone.prefs().getInt("user_reviewed", 0));
        assertTrue(Phone.prefs().getLong("user_review_skiptime", 0) >= now);

        // Never stores 2 and starts no activity.
        press(R.id.review_button_never);
        assertEquals(2, Phone.prefs().getInt("user_reviewed", 0));
        assertNull(shadowOf((android.app.Application) app).getNextStartedActivity());
    }
}
