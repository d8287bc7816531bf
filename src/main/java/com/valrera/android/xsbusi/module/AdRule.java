package com.valrera.android.xsbusi.module;

/**
 * One forced extra-reward rule: times holds the lower and upper df bound (-1 = open), rate the
 * steps between hits, used in turn.
 */
public class AdRule {
    /**
     * Two entries: the lower bound, then the upper. A value of -1 leaves that side open.
     */
    public int[] times;
    public int[] rate;
}
