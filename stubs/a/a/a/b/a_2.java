package a.a.a.b;

import android.app.Notification;
import android.os.Bundle;

/**
 * Stand-in for the support library's notification compat helper.
 */
public class a_2 {

    /** The notification's extras. */
    public static Bundle a(Notification notification) {
        return notification.extras;
    }
}
