/*
 * Declares two accessors: one returning another d_2, one returning a StackTraceElement.
 */
package l9;

public interface d_2 {
    d_2 d();

    StackTraceElement l();
}
