package com.valrera.android.xsbusi.module;

/**
 * Plain data holder with a double array and a string field, and no logic.
 */
public class TaiChiRules {
    public double[] top;
    public String cc;
}
