// Stand-in for the IMA SDK (an ad service: no network, no VAST): an ad. With no VAST to read, what
// only VAST would tell (deal, systems, advertiser, creative) is empty and no ad is skippable.
package com.google.ads.interactivemedia.v3.api;

public class Ad {
    private final String adId;
    private final String title;
    private final double duration;
    private final AdPodInfo adPodInfo;

    /** @param duration in seconds */
    public Ad(String adId, String title, double duration, AdPodInfo adPodInfo) {
        this.adId = adId;
        this.title = title;
        this.duration = duration;
        this.adPodInfo = adPodInfo;
    }

    public String getAdId() {
        return adId;
    }

    public String getTitle() {
        return title;
    }

    public double getDuration() {
        return duration;
    }

    public AdPodInfo getAdPodInfo() {
        return adPodInfo;
    }

    public boolean isSkippable() {
        return false;
    }

    public double getSkipTimeOffset() {
        return -1;
    }

    public String getDealId() {
        return "";
    }

    public String[] getAdWrapperSystems() {
        return new String[0];
    }

    public String getAdSystem() {
        return "";
    }

    public String getAdvertiserName() {
        return "";
    }

    public String getContentType() {
        return "";
    }

    public String getCreativeAdId() {
        return "";
    }

    public String getCreativeId() {
        return "";
    }
}
