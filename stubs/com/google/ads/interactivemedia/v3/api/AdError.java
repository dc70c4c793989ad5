// Stand-in for the IMA SDK (an ad service: no network, no VAST): an ad load or play error.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    public enum AdErrorType {
        LOAD, PLAY
    }

    private final AdErrorType errorType;
    private final int errorCodeNumber;

    public AdError(AdErrorType errorType, int errorCodeNumber, String message) {
        super(message);
        this.errorType = errorType;
        this.errorCodeNumber = errorCodeNumber;
    }

    public AdErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return errorType + " error " + errorCodeNumber + ": " + getMessage();
    }
}
