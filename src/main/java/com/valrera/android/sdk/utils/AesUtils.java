package com.valrera.android.sdk.utils;

/**
 * Hidden strings of the code stay as they are: no decoder is kept here.
 */
public class AesUtils {

    /** Hands its input back, so a key passed through it stays one stable string. */
    public static String decrypt(String data, String key) {
        // Returns data unchanged. The key is never read.
        return data;
    }
}
