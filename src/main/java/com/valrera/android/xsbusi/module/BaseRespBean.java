package com.valrera.android.xsbusi.module;

/**
 * Base of the API response beans.
 */
public class BaseRespBean {
}
