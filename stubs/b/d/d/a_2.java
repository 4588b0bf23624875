package b.d.d;

import android.app.PendingIntent;
import android.os.Bundle;

/**
 * Stand-in for the support library's notification action: an icon, a title, the intent it sends
 * and its extras.
 */
public class a_2 {

    public int icon;
    public CharSequence title;
    public PendingIntent actionIntent;
    public Bundle extras = new Bundle();
}
