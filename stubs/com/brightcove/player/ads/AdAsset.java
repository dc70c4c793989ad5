// Stand-in for the host player's ad asset: what its ad player is given to play. The stand-in ad
// player reads only the URL and the delivery type, so only those are kept.
package com.brightcove.player.ads;

import com.brightcove.player.model.DeliveryType;

public class AdAsset {
    public enum AdType {
        PREROLL, MIDROLL, POSTROLL, UNKNOWN
    }

    private final String url;
    private final DeliveryType deliveryType;

    public AdAsset(String id, String title, String url, DeliveryType deliveryType, AdType adType,
                   boolean skippable, long skipTimeOffset, int adIndexInPod, int podCount) {
        this.url = url;
        this.deliveryType = deliveryType;
    }

    public String getUrl() {
        return url;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }
}
