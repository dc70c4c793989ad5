// Stand-in for the host player's ad asset: what its ad player is given to play.
package com.brightcove.player.ads;

import com.brightcove.player.model.DeliveryType;

public class AdAsset {
    public enum AdType {
        PREROLL, MIDROLL, POSTROLL, UNKNOWN
    }

    private final String id;
    private final String title;
    private final String url;
    private final DeliveryType deliveryType;
    private final AdType adType;
    private final boolean skippable;
    private final long skipTimeOffset;
    private final int adIndexInPod;
    private final int podCount;

    public AdAsset(String id, String title, String url, DeliveryType deliveryType, AdType adType,
                   boolean skippable, long skipTimeOffset, int adIndexInPod, int podCount) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.deliveryType = deliveryType;
        this.adType = adType;
        this.skippable = skippable;
        this.skipTimeOffset = skipTimeOffset;
        this.adIndexInPod = adIndexInPod;
        this.podCount = podCount;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    public AdType getAdType() {
        return adType;
    }
}
