// Stand-in for the host player's ad insight: keeps, in order, what its builder set.
package com.brightcove.player.analytics.insights;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdInsight {
    public enum AdPodType {
        PRE, MID, POST
    }

    public enum AdsPodRequestMode {
        ON_LOAD, ON_DEMAND
    }

    private final Map<String, Object> values;

    private AdInsight(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder set(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder setEventName(String value) { return set("eventName", value); }
        public Builder setAdsPodIndex(int value) { return set("adsPodIndex", value); }
        public Builder setAdsPodAdCount(int value) { return set("adsPodAdCount", value); }
        public Builder setAdsPodDuration(double value) { return set("adsPodDuration", value); }
        public Builder setAdsPodHost(String value) { return set("adsPodHost", value); }
        public Builder setAdPodType(AdPodType value) { return set("adPodType", value); }
        public Builder setAdsPodRequestMs(long value) { return set("adsPodRequestMs", value); }
        public Builder setAdsPodRequestMode(AdsPodRequestMode value) { return set("adsPodRequestMode", value); }
        public Builder setAdsPodTimeOffset(long value) { return set("adsPodTimeOffset", value); }
        public Builder setAdsAdIndex(int value) { return set("adsAdIndex", value); }
        public Builder setAdsAdDealId(String value) { return set("adsAdDealId", value); }
        public Builder setAdsAdWrapperSystems(String[] value) { return set("adsAdWrapperSystems", Arrays.toString(value)); }
        public Builder setAdsAdSystem(String value) { return set("adsAdSystem", value); }
        public Builder setAdsAdStartMs(long value) { return set("adsAdStartMs", value); }
        public Builder setAdsAdAdvertiser(String value) { return set("adsAdAdvertiser", value); }
        public Builder setAdsAdContentType(String value) { return set("adsAdContentType", value); }
        public Builder setAdsAdIsci(String value) { return set("adsAdIsci", value); }
        public Builder setAdsAdCreativeId(String value) { return set("adsAdCreativeId", value); }
        public Builder setAdsAdDuration(double value) { return set("adsAdDuration", value); }
        public Builder setAdsAdTitle(String value) { return set("adsAdTitle", value); }
        public Builder setAdsAdMediaUrlDomain(String value) { return set("adsAdMediaUrlDomain", value); }
        public Builder setAdsAdAudibleDuration(double value) { return set("adsAdAudibleDuration", value); }
        public Builder setAdsAdPlayDuration(double value) { return set("adsAdPlayDuration", value); }
        public Builder setAdsAdSkipped(boolean value) { return set("adsAdSkipped", value); }
        public Builder setAdsAdInteraction(boolean value) { return set("adsAdInteraction", value); }
        public Builder setAdsAdSkipTimeOffset(long value) { return set("adsAdSkipTimeOffset", value); }

        public AdInsight build() {
            return new AdInsight(new LinkedHashMap<>(values));
        }
    }
}
