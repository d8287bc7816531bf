// Stand-in for the Billow ad SDK's error: shared constant instances whose setters change them, and a factory.
package com.billow.sdk.common.callback;

public class AdError {

    public static final AdError NO_AD = new AdError(204, "no ad");
    public static final AdError AD_PLAYBACK_FAILED = new AdError(4001, "ad playback failed");

    private int errorCode;
    private String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static AdError getAdError(int code, String message) {
        return new AdError(code, message);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public AdError setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public AdError setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    @Override
    public String toString() {
        return "AdError " + errorCode + ": " + errorMessage;
    }
}
