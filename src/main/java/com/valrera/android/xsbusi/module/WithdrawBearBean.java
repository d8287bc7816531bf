package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * Data holder pairing a list of WithdrawItemV5 entries with two integer counters.
 */
public class WithdrawBearBean {

    public List<WithdrawItemV5> withdrawConfigs;

    public int dayCount;

    public int spTotalGate;
}
