package com.valrera.android.sdk.utils;

import util.FileNameGenerator;

/**
 * Request signatures.
 */
public class Panda {

    /** MD5 of the UTF-8 text, as lowercase hex. */
    public static String sign(String text) {
        // Any change to FileNameGenerator.md5 changes every signature.
        return FileNameGenerator.md5(text);
    }
}
