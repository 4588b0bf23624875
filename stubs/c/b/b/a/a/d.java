/*
 * Building always gives an empty request.
 */
package c.b.b.a.a;

/**
 * Stand-in for the ad SDK's ad request, made by its builder {@link a_2}.
 */
public class d {

    public static class a_2 {

        public d a() {
            return new d();
        }
    }
}
