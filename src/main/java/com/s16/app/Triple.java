/*
 * Holds three independently typed values in protected fields, set by the three-argument
 * constructor or left null by the empty one, and read back through the accessors.
 */
package com.s16.app;

/**
 * A mutable group of three values.
 */
public class Triple<F, S, T> {

    protected F first;
    protected S second;
    protected T third;

    public Triple() {
    }

    public Triple(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public F first() {
        return first;
    }

    public S second() {
        return second;
    }

    public T third() {
        return third;
    }
}
