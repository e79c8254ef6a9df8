/*
 * Holds three values of independent types; the first two are fixed at construction, while the
 * third can be replaced through setThird.
 */
package com.lanvelor.ad.support;

/**
 * Three values.
 */
public class Triple<A, B, C> {

    private A first;

    private B second;

    private C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }

    public void setThird(C third) {
        this.third = third;
    }
}
