package com.valrera.android.xsbusi.module;

/**
 * One cash withdraw option of WithdrawCashBean.
 */
public class WithdrawItemV3 {
}
