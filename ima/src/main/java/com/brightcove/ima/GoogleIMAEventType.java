package com.brightcove.ima;

/**
 * Event type names. BaseIMAComponent both emits and listens for ADS_MANAGER_LOADED and
 * DID_FAIL_TO_PLAY_AD.
 */
public final class GoogleIMAEventType {
    /**
     * Event type for a loaded ads manager.
     */
    public static final String ADS_MANAGER_LOADED = "adsManagerLoaded";
    /**
     * Event type for the ads request of a video.
     */
    public static final String ADS_REQUEST_FOR_VIDEO = "adsRequestForVideo";
    /**
     * Event type for an ad that failed to play.
     */
    public static final String DID_FAIL_TO_PLAY_AD = "didFailToPlayAd";
}
