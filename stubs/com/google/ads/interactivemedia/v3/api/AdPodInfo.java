// Stand-in for the IMA SDK (an ad service: no network, no VAST): where an ad stands in its break.
package com.google.ads.interactivemedia.v3.api;

public class AdPodInfo {
    private final int podIndex;
    private final double timeOffset;
    private final int totalAds;
    private final int adPosition;
    private final double maxDuration;

    /** @param timeOffset the break's offset in seconds, 0 for a pre-roll, -1 for a post-roll */
    public AdPodInfo(int podIndex, double timeOffset, int totalAds, int adPosition, double maxDuration) {
        this.podIndex = podIndex;
        this.timeOffset = timeOffset;
        this.totalAds = totalAds;
        this.adPosition = adPosition;
        this.maxDuration = maxDuration;
    }

    public int getPodIndex() {
        return podIndex;
    }

    public double getTimeOffset() {
        return timeOffset;
    }

    public int getTotalAds() {
        return totalAds;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public double getMaxDuration() {
        return maxDuration;
    }
}
