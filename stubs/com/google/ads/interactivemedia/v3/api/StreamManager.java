// Stand-in for the IMA SDK (an ad service: no network, no VAST): the manager of stitched-in stream ads, which
// this plug-in never receives.
package com.google.ads.interactivemedia.v3.api;

public interface StreamManager {
    Ad getCurrentAd();

    void destroy();
}
