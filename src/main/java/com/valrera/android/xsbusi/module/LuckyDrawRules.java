/*
 * Holds an int array named times and a starting score, with no logic.
 */
package com.valrera.android.xsbusi.module;

public class LuckyDrawRules {
    public int[] times;
    public int startScore;
}
