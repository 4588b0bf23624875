package c.b.b.a.f.d;

/**
 * Stand-in for the outside type that tasks.holder.ResultHolder holds; nothing is called on it.
 */
public class h0 {
}
