/*
 * Checks the Apps page of MainActivity under Robolectric. Each test starts from three installed
 * apps, one of which is already spared by a preferences file written before launch. It then opens
 * the third pager page and reads the AppListPage's processes, views and summary. Taps, long
 * presses, the search and sort dialogs opened from the options menu, and direct updateSearch calls
 * are each checked against the titles in list order, the checked count or the saved spared set.
 * Phone.idle follows every UI step before results are read.
 */
package com.dalnoto.smarttaskkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.model.AppInfo;
import app.model.ProcessGroup;
import app.ui.fragments.AppListPage;

import com.dalnoto.smarttaskkiller.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J7 Apps tab, J8 search, J9 sort. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppsTabTest {

    MainActivity activity;
    AppListPage apps;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        Phone.install("com.example.mail", "Mail", 10101, 2_000_000);
        // updated in 2039 and never: their seconds differ by more than an int holds
        Phone.install("jp.naver.line.android", "Line", 10102, 2_200_000_000_000L);
        Phone.install("com.example.camera", "Camera", 10103, 0);
        // saved by an earlier run of the app
        Files.write(Phone.prefsFile(), ("<map><set name=\"not_kill_targets\">"
                + "<string>jp.naver.line.android</string></set></map>").getBytes());
        // The spared set must be on disk before launch for the page to read it: the spared app's
        // checkbox starts clear and the summary starts at 2/3.
        activity = Phone.launch(Phone.launcher()).get();
        // Index 2 is the Apps page, whose fragment is read below and on which the search and sort
        // items show.
        activity.mainFragment.viewPager.setCurrentItem(2);
        Phone.idle();
        apps = activity.mainFragment.getProcessListFragment();
    }

    @After
    public void tearDown() {
        Phone.closeAll();
    }

    /**
     * Titles in the page's current list order, after any search filter or sort.
     */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (ProcessGroup group : apps.processes) titles.add(group.getTitle());
        return titles;
    }

    @Test
    public void appsTabListsAppsAndTapTogglesTheSparedSet() throws Exception {
        ListView list = apps.getListView();
        // Builds the row views so getChildAt can reach them; row 0 is the spared app because the
        // launch order puts the newest update time first.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("jp.naver.line.android", ((TextView) row.findViewById(R.id.row_processname)).getText());
        assertEquals("Line", ((TextView) row.findViewById(R.id.row_appname)).getText());
        assertFalse(((CheckBox) row.findViewById(R.id.row_checkbox)).isChecked());
        // The summary reads checked over total: Mail and Camera are checked and the first row is
        // spared.
        assertEquals("2/3", apps.summaryView.getText().toString());

        // Tapping a spared row checks it and drops its package from the saved set.
        list.performItemClick(row, 0, 0);
        assertTrue(((CheckBox) row.findViewById(R.id.row_checkbox)).isChecked());
        assertEquals("3/3", apps.summaryView.getText().toString());
        assertFalse(savedPrefs().contains("<string>jp.naver.line.android</string>"));

        // Row 2 is Camera; unchecking it adds it to the saved set and brings the count back to
        // 2/3.
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertEquals("2/3", apps.summaryView.getText().toString());
        assertTrue(savedPrefs().contains("<string>com.example.camera</string>"));
    }

    static String savedPrefs() throws Exception {
        return new String(Files.readAllBytes(Phone.prefsFile()));
    }

    @Test
    public void longPressOpensAppDetailsOrSaysError() {
        ListView list = apps.getListView();
        shadowOf(list).populateItems();
        Application app = RuntimeEnvironment.getApplication();

        // Row 1 is Mail; a long press opens the system app details screen with a package: URI for
        // it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings/.applications.InstalledAppDetails", details.getComponent().flattenToShortString());
        assertEquals("package:com.example.mail", details.getDataString());

        // With checkActivities on, starting an activity that nothing resolves throws, and the page
        // shows an Error toast instead.
        shadowOf(app).checkActivities(true);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchShowsOnAppsTabAndFiltersByTextAndCheck() {
        assertTrue(activity.searchMenuItem.isVisible());
        assertTrue(activity.sortMenuItem.isVisible());

        // The kill filter keeps checked apps: the spared app's title also holds an e, so only Mail
        // and Camera remain.
        search("e", R.id.appsearch_filter_kill);
        assertEquals(Arrays.asList("Mail", "Camera"), titles());
        // Checking -1 clears the radio selection, which leaves a text-only match.
        search("Cam", -1);
        assertEquals(Arrays.asList("Camera"), titles());
        // Empty text matches every app, so the spared filter alone decides.
        search("", R.id.appsearch_filter_notkill);
        assertEquals(Arrays.asList("Line"), titles());
        // The negative button clears the search and brings all three apps back.
        activity.onOptionsItemSelected(activity.searchMenuItem);
        Phone.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertEquals(3, apps.processes.size());

        activity.mainFragment.viewPager.setCurrentItem(1);
        Phone.idle();
        assertFalse(activity.searchMenuItem.isVisible());
        assertFalse(activity.sortMenuItem.isVisible());
    }

    /**
     * Opens the search dialog, fills in the text and radio choice, and confirms; filter is a radio
     * button id, or -1 for none.
     */
    void search(String text, int filter) {
        activity.onOptionsItemSelected(activity.searchMenuItem);
        Phone.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.appsearch_edittext)).setText(text);
        ((RadioGroup) dialog.findViewById(R.id.appsearch_filter)).check(filter);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    @Test
    public void updateSearchTakesTheRightBranch() {
        // Filter 2 keeps spared apps. The text also matches package names, since the only match's
        // title has no a but its package does.
        apps.updateSearch("a", 2);
        assertEquals(Arrays.asList("Line"), titles());
        apps.updateSearch("Cam", 0);
        assertEquals(Arrays.asList("Camera"), titles());
        // A null text matches everything, so only the check filter applies: 1 keeps the checked
        // Mail and Camera.
        apps.updateSearch(null, 1);
        assertEquals(Arrays.asList("Mail", "Camera"), titles());
        // A filter value outside 0 to 2 matches nothing.
        apps.updateSearch(null, 3);
        assertTrue(titles().isEmpty());
        apps.updateSearch("", 0);
        assertEquals(Arrays.asList("Line", "Mail", "Camera"), titles());
    }

    @Test
    public void sortOrdersByUpdateTimeAndTitle() {
        String[][] orders = {{"Line", "Mail", "Camera"}, {"Camera", "Mail", "Line"},
                {"Camera", "Line", "Mail"}, {"Mail", "Line", "Camera"}};
        // Item 0 sorts newest update first, 1 oldest first, 2 by title ascending and 3 by title
        // descending. Counting down ends on item 0, which shows item 0 re-sorts a list that
        // another item has reordered.
        for (int i = 3; i >= 0; i--) {
            activity.onOptionsItemSelected(activity.sortMenuItem);
            Phone.idle();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
            Phone.idle();
            assertEquals(Arrays.asList(orders[i]), titles());
        }
    }

    @Test
    public void onlySingleAppGroupsAboveSystemUidsAreListed() {
        // Uid 1000 gives a fixed system group that does not count as a single app.
        ProcessGroup system = new ProcessGroup(1000);
        assertEquals("system", system.getPackageName());
        assertEquals("Android System", system.getTitle());
        assertFalse(system.isSingleApp());

        // A group is a single app only with exactly one app and a uid of at least 10000: 9999
        // fails, 10000 passes, and adding a second app fails again.
        ProcessGroup group = new ProcessGroup(9999);
        group.apps.put("a", new AppInfo(new ApplicationInfo(), "a", 0, 0, 0, null, 0, null, 0));
        assertFalse(group.isSingleApp());
        group.uid = 10000;
        assertTrue(group.isSingleApp());
        group.apps.put("b", new AppInfo(new ApplicationInfo(), "b", 0, 0, 0, null, 0, null, 0));
        assertFalse(group.isSingleApp());
    }
}
