/*
 * Every load ends in the listener's failure call with code 3, posted to the main looper; show does
 * nothing.
 */
package c.b.b.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import c.b.b.a.f.a.j42;

/**
 * Stand-in for the ad SDK's interstitial ad. No ad can be had here: a load ends in the listener's
 * failure call with {@link #ERROR_CODE_NO_FILL}, posted to the main thread.
 */
public class i {

    public static final int ERROR_CODE_NO_FILL = 3;

    public final j42 a = new j42();
    public b_2 listener;
    public String adUnitId;

    public i(Context context) {
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Load. */
    public void a(d request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void a(b_2 listener) {
        this.listener = listener;
    }

    /** Show: there is never a loaded ad to show. */
    public void a() {
    }
}
