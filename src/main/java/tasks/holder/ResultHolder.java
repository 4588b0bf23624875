/*
 * Wraps one h0 result in a final field set at construction.
 */
package tasks.holder;

import c.b.b.a.f.d.h0;

public class ResultHolder {
    public final h0 result;

    public ResultHolder(h0 result) {
        this.result = result;
    }
}
