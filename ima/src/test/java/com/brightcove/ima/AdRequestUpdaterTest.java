/*
 * Checks how AdRequestUpdater merges targeting values into an ad tag's cust_params. Each pair is
 * appended URL-encoded, so a=1 2 becomes a%3D1%202, and the cust_params parameter is moved to the
 * end of the query. An empty cust_params is filled in, and an empty map leaves the URL unchanged.
 */
package com.brightcove.ima;

import static org.junit.Assert.assertEquals;

import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdRequestUpdaterTest {
    private static final Map<String, String> VALUES = Collections.singletonMap("a", "1 2");

    /**
     * Runs the updater on a single request and returns the rewritten tag URL.
     */
    private static String update(String adTagUrl, Map<String, String> values) {
        AdsRequest adsRequest = ImaSdkFactory.getInstance().createAdsRequest();
        adsRequest.setAdTagUrl(adTagUrl);
        new AdRequestUpdater().updateCurrentAdRequestUrls(Collections.singletonList(adsRequest), values);
        return adsRequest.getAdTagUrl();
    }

    @Test
    public void targetingValuesAreAppendedToCustParams() {
        assertEquals("https://t.example.com/ad?b=2&cust_params=x%3D1%26y%3D2%26a%3D1%202",
                update("https://t.example.com/ad?cust_params=x%3D1%26y%3D2&b=2", VALUES));
        assertEquals("https://t.example.com/ad?b=2&c=3&cust_params=x%3D1%26a%3D1%202",
                update("https://t.example.com/ad?b=2&cust_params=x%3D1&c=3", VALUES));
        assertEquals("https://t.example.com/ad?b=2&cust_params=a%3D1%202",
                update("https://t.example.com/ad?cust_params=&b=2", VALUES));
        assertEquals("https://t.example.com/ad?cust_params=x%3D1&b=2",
                update("https://t.example.com/ad?cust_params=x%3D1&b=2", Collections.emptyMap()));
    }
}
