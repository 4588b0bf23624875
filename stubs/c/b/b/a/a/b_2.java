package c.b.b.a.a;

/**
 * Stand-in for the ad SDK's ad listener.
 */
public abstract class b_2 {

    /** The ad was closed. */
    public void a() {
    }

    /** The ad failed to load, with an error code. */
    public void a(int errorCode) {
    }

    /** The ad loaded. */
    public void d() {
    }
}
