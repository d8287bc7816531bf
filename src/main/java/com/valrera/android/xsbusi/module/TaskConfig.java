package com.valrera.android.xsbusi.module;

/**
 * Extends BaseRespBean with one public string field, data, and no logic.
 */
public class TaskConfig extends BaseRespBean {

    public String data;
}
