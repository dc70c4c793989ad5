// Stand-in for the IMA SDK (an ad service: no network, no VAST): what gives the content's progress.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
