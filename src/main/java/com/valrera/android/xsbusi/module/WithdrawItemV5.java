package com.valrera.android.xsbusi.module;

/**
 * One entry in WithdrawBearBean's list: an id, a balance string and five integer counters, with no
 * logic.
 */
public class WithdrawItemV5 {

    public int id;
    public String balance;
    public int totalLevel;
    public int spTotalGates;
    public int daysLogin;
    public int totalDdays;
    public int residue;
}
