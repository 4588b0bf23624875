/*
 * Load, destroy, pause and resume do nothing; the setters only store values.
 */
package c.b.b.a.a;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad SDK's banner view. No ad can be had here: it stays an empty
 * view, sized to no content.
 */
public class f extends FrameLayout {

    public e size;
    public String adUnitId;

    public f(Context context) {
        super(context);
    }

    public void setAdSize(e size) {
        this.size = size;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Load: there is no ad to show. */
    public void a(d request) {
    }

    /** Destroy. */
    public void a() {
    }

    /** Pause. */
    public void b() {
    }

    /** Resume. */
    public void c() {
    }
}
