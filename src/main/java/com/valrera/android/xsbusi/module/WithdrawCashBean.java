package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * Data holder for a balance string, a day count, level counters, a title-count config string and a
 * list of WithdrawItemV3 entries.
 */
public class WithdrawCashBean {

    public String balance;
    public int dayCount;
    public int level;
    public int nextLevelTitleCount;
    public String titleCountConfig;
    public List<WithdrawItemV3> withdrawConfigs;
}
