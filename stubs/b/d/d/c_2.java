/*
 * Each task runs at once on the caller's thread against the system NotificationManager; nothing is
 * queued.
 */
package b.d.d;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Stand-in for the support library's notification manager: it works on the system
 * NotificationManager, and runs each side-channel task on it directly.
 */
public class c_2 {

    public final Context context;
    public final NotificationManager manager;

    public c_2(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void a(d_2 task) {
        task.a(manager);
    }

    /** Work for the notification manager. */
    public interface d_2 {
        void a(NotificationManager manager);
    }

    /** Posts a notification. */
    public static class b_2 implements d_2 {
        public final String packageName;
        public final int id;
        public final String tag;
        public final Notification notification;

        public b_2(String packageName, int id, String tag, Notification notification) {
            this.packageName = packageName;
            this.id = id;
            this.tag = tag;
            this.notification = notification;
        }

        @Override
        public void a(NotificationManager manager) {
            manager.notify(tag, id, notification);
        }
    }

    /** Cancels a notification. */
    public static class a_2 implements d_2 {
        public final String packageName;
        public final int id;
        public final String tag;

        public a_2(String packageName, int id, String tag) {
            this.packageName = packageName;
            this.id = id;
            this.tag = tag;
        }

        @Override
        public void a(NotificationManager manager) {
            manager.cancel(tag, id);
        }
    }
}
