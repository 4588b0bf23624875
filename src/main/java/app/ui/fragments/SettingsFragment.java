/*
 * Shows the settings screen from R.xml.main_preference and keeps it in step with the stored
 * values. onCreate looks up the five list preferences, shows each one's chosen entry as its
 * summary, and routes three action rows to onPreferenceClick. While the fragment is resumed it
 * listens for shared preference changes. Each change refreshes all five summaries and then
 * schedules a rebuild of the notification and the widget. onCreate must run before any change
 * callback, since that callback uses the fields it sets.
 */
package app.ui.fragments;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

import support.util.Utils;

import app.dialog.AboutDialog;
import app.dialog.ClearLogDialog;

import com.dalnoto.smarttaskkiller.MainService;
import com.dalnoto.smarttaskkiller.MainWidgetProvider;
import com.dalnoto.smarttaskkiller.R;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    public ListPreference notificationDesignPreference;
    public ListPreference notificationKillTypePreference;
    public ListPreference widgetDesignPreference;
    public ListPreference widgetKillTypePreference;
    public ListPreference numTextTypePreference;
    public Preference quickKillShortcutPreference;
    public Preference logDeletePreference;
    public Preference infoPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_preference);

        CheckBoxPreference startupPreference = (CheckBoxPreference) findPreference("starting_kill");
        CheckBoxPreference notificationPreference = (CheckBoxPreference) findPreference("notification");
        notificationDesignPreference = (ListPreference) findPreference("notification_design");
        // getEntry returns the label of the currently selected value, so the summary shows the
        // choice rather than a fixed description; the same pattern repeats for the next four
        // lists.
        notificationDesignPreference.setSummary(notificationDesignPreference.getEntry());
        notificationKillTypePreference = (ListPreference) findPreference("notification_killtype");
        notificationKillTypePreference.setSummary(notificationKillTypePreference.getEntry());
        widgetDesignPreference = (ListPreference) findPreference("widget_design");
        widgetDesignPreference.setSummary(widgetDesignPreference.getEntry());
        widgetKillTypePreference = (ListPreference) findPreference("widget_killtype");
        widgetKillTypePreference.setSummary(widgetKillTypePreference.getEntry());
        numTextTypePreference = (ListPreference) findPreference("numtext_type");
        numTextTypePreference.setSummary(numTextTypePreference.getEntry());
        quickKillShortcutPreference = findPreference("quickkill_shortcut");
        // The three action rows share this fragment as their click listener, and onPreferenceClick
        // tells them apart by reference.
        quickKillShortcutPreference.setOnPreferenceClickListener(this);

        logDeletePreference = findPreference("log_delete");
        logDeletePreference.setOnPreferenceClickListener(this);

        infoPreference = findPreference("info");
        infoPreference.setOnPreferenceClickListener(this);
    }

    // リソース解放
    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, this limits change callbacks to the time the
        // fragment is resumed, so summaries and the notification are not refreshed while it is
        // paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The value looked up here is used only for the log line; it is null when the key has just
        // been removed.
        String str = "key="+key+", value="+sharedPreferences.getAll().get(key);
        Log.d(SettingsFragment.class.getName(), str);

        // All five summaries are refreshed whatever key changed, so any list change shows without
        // matching on the key.
        notificationDesignPreference.setSummary(notificationDesignPreference.getEntry());
        notificationKillTypePreference.setSummary(notificationKillTypePreference.getEntry());
        widgetDesignPreference.setSummary(widgetDesignPreference.getEntry());
        widgetKillTypePreference.setSummary(widgetKillTypePreference.getEntry());
        numTextTypePreference.setSummary(numTextTypePreference.getEntry());

        // The handler is bound to the current thread's looper, so the notification and widget
        // updates run after this callback returns. getActivity() is read when the runnable runs,
        // not when it is posted.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                MainService.updateNotification(getActivity());
                MainWidgetProvider.updateWidget(getActivity());
            }
        });
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The preference is compared by reference against the fields set in onCreate. Any other
        // preference falls through and is still reported as handled by the final return true.
        if(preference==quickKillShortcutPreference) {
            Toast.makeText(getActivity(), R.string.pref_quickkill_shortcut_finish, Toast.LENGTH_LONG).show();
            Utils.sendQuickKillShortcut(getActivity());
        } else if(preference==logDeletePreference) {
            DialogFragment dialog = new ClearLogDialog();
            dialog.show(getFragmentManager(), "log_delete");
        } else if(preference==infoPreference) {
            DialogFragment dialog = new AboutDialog();
            dialog.show(getFragmentManager(), "info");
        }
        return true;
    }
}
