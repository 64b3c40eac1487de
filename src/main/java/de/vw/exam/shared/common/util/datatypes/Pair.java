/*
 * Holds two values of any types, which may be null and cannot be replaced after construction. It
 * does not override equals or hashCode, so two pairs are equal only if they are the same object.
 */
package de.vw.exam.shared.common.util.datatypes;

/**
 * Two values.
 *
 * @param <T1> type of the first value
 * @param <T2> type of the second value
 */
public class Pair<T1, T2> {

    private final T1 t1;
    private final T2 t2;

    public Pair(final T1 t1, final T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    public T1 getT1() {
        return this.t1;
    }

    public T2 getT2() {
        return this.t2;
    }

    @Override
    public String toString() {
        // Prints e.g. "(1, x)"; a null value appears as "null".
        return "(" + this.t1 + ", " + this.t2 + ")";
    }
}
