/*
 * Tests the Settings tab. Each test starts a fresh phone, launches the main screen, switches the
 * pager to page 3 and takes the SettingsFragment from the adapter. Preferences are clicked through
 * tap, which goes through the PreferenceScreen's own click handler. Dialog buttons are pressed on
 * Robolectric's latest dialog. closeAll runs after every test so no refresh timer keeps firing.
 */
package com.dalnoto.smarttaskkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import app.ui.fragments.SettingsFragment;

import com.dalnoto.smarttaskkiller.view.MainActivity;
import com.dalnoto.smarttaskkiller.view.QuickKillActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** J10 Settings tab and its dialogs. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {

    MainActivity activity;
    SettingsFragment settings;

    @Before
    public void setUp() {
        // Reset must come first so that the 4 GB / 1.5 GB memory figures are in place when the
        // activity starts.
        Phone.reset();
        activity = Phone.launch(Phone.launcher()).get();
        // Page 3 is the Settings tab; the idle lets the pager create that fragment before it is
        // fetched.
        activity.mainFragment.viewPager.setCurrentItem(3);
        Phone.idle();
        settings = (SettingsFragment) activity.mainFragment.adapter.getFragment(activity.mainFragment.viewPager, 3);
    }

    @After
    public void tearDown() {
        Phone.closeAll();
    }

    /**
     * Finds the list position by identity and clicks it through onItemClick, as a user tap would;
     * a preference that is not listed is never clicked.
     */
    void tap(Preference preference) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) screen.onItemClick(null, null, i, 0);
        }
        Phone.idle();
    }

    static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Inflates the content view of notification id 1 with no parent and reads its first text
        // field.
        return ((TextView) shadowOf(manager).getNotification(1).contentView
                .apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.notification_text1)).getText().toString();
    }

    @Test
    public void listsShowTheirChoiceAndAChangeRefreshesTheNotification() {
        // These are the summaries shown before anything is changed.
        assertEquals("Design 4", settings.notificationDesignPreference.getSummary());
        assertEquals("Quick kill", settings.notificationKillTypePreference.getSummary());
        assertEquals("Design 2", settings.widgetDesignPreference.getSummary());
        assertEquals("Used percent", settings.numTextTypePreference.getSummary());

        // Installed before the change so that the widget update it triggers is captured.
        Phone.homeScreen();
        settings.numTextTypePreference.setValue("free");
        Phone.idle();
        assertNotNull(Phone.widget);

        assertEquals("Free percent", settings.numTextTypePreference.getSummary());
        // 1,610,612,736 of 4,294,967,296 bytes is 37.5% free, which shows as 37%.
        assertEquals("Free 37%", notificationText());
    }

    @Test
    public void quickKillItemAddsTheShortcut() {
        tap(settings.quickKillShortcutPreference);

        assertEquals("Quick kill shortcut added", ShadowToast.getTextOfLatestToast());
        // Expects three shortcut entries: MainActivity, then QuickKillActivity twice.
        assertEquals(Arrays.asList(MainActivity.class.getName(), QuickKillActivity.class.getName(),
                QuickKillActivity.class.getName()), AppStartTest.shortcuts());
    }

    @Test
    public void deleteLogAsksFirst() {
        // Logs one kill record, stamped with the current time in seconds.
        KillTabTest.log(500, 500, 0, System.currentTimeMillis() / 1000);
        // Loads the record into killRecords so that the list count can be checked too.
        activity.loadKillRecords();

        tap(settings.logDeletePreference);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        // After "no", both the table row and the in-memory record must still be there.
        assertEquals(1, Phone.logRows());
        assertEquals(1, activity.killRecords.size());

        tap(settings.logDeletePreference);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // After "yes", both the table and the in-memory list must be empty.
        assertEquals(0, Phone.logRows());
        assertEquals(0, activity.killRecords.size());
        assertEquals("Log deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsVersionAndItsIconOpensTheSortedCutDebugList() {
        // Stores eight values; the debug line should keep seven and end with "...".
        Phone.prefs().edit().putString("last_memList", "10:20:30:40:50:60:70:80").commit();
        tap(settings.infoPreference);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version : 1.0 (code:1, db:1)\n", ((TextView) about.findViewById(R.id.text)).getText().toString());

        // A long click on the dialog's icon opens the debug list.
        about.findViewById(R.id.image).performLongClick();
        Phone.idle();
        String debug = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(debug, debug.contains("last_memList:10:20:30:40:50:60:70...\n"));
        String[] lines = debug.split("\n");
        String[] sorted = lines.clone();
        Arrays.sort(sorted);
        // The debug lines must already be in sorted order, so sorting a copy changes nothing.
        assertEquals(Arrays.asList(sorted), Arrays.asList(lines));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Phone.idle();
        // The neutral button must open a DialogFragment tagged "review" whose dialog exists.
        assertNotNull(((DialogFragment) activity.getFragmentManager().findFragmentByTag("review")).getDialog());
    }
}
