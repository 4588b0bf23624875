/*
 * Copies an action onto a builder or into a bundle. The index array stays null when every bundle
 * is null.
 */
package b.d.d;

import android.app.Notification;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * Stand-in for the support library's notification helpers for older platforms.
 */
public class b_2 {

    /** Adds the action to the builder and returns the action's extras. */
    public static Bundle a(Notification.Builder builder, NotificationCompat.Action action) {
        builder.addAction(action.icon, action.title, action.actionIntent);
        return action.getExtras();
    }

    /** The action as a bundle. */
    public static Bundle a(NotificationCompat.Action action) {
        Bundle bundle = new Bundle();
        bundle.putInt("icon", action.icon);
        bundle.putCharSequence("title", action.title);
        bundle.putParcelable("actionIntent", action.actionIntent);
        bundle.putBundle("extras", action.getExtras());
        return bundle;
    }

    /** The non-null bundles by their index, or null when there is none. */
    public static SparseArray<Bundle> a(List<Bundle> bundles) {
        SparseArray<Bundle> array = null;
        for (int i = 0; i < bundles.size(); i++) {
            if (bundles.get(i) != null) {
                if (array == null) {
                    array = new SparseArray<>();
                }
                array.put(i, bundles.get(i));
            }
        }
        return array;
    }
}
