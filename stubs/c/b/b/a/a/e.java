package c.b.b.a.a;

/**
 * Stand-in for the ad SDK's banner size.
 */
public class e {

    /** The smart banner size, full width. */
    public static final e f = new e();
}
