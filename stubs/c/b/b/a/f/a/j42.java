/*
 * Field e starts null.
 */
package c.b.b.a.f.a;

/**
 * Stand-in for the ad SDK's interstitial delegate; {@code e} is the loaded ad, and none loads
 * here.
 */
public class j42 {

    public interface a_2 {
        /** Whether the ad is loaded. */
        boolean H();
    }

    public a_2 e;
}
