// Stand-in for the IMA SDK (an ad service: no network, no VAST): a view group and the player of a stream with
// ads stitched in.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

public class StreamDisplayContainer {
    private final ViewGroup adContainer;
    private final VideoStreamPlayer videoStreamPlayer;

    StreamDisplayContainer(ViewGroup adContainer, VideoStreamPlayer videoStreamPlayer) {
        this.adContainer = adContainer;
        this.videoStreamPlayer = videoStreamPlayer;
    }

    public ViewGroup getAdContainer() {
        return adContainer;
    }

    public VideoStreamPlayer getVideoStreamPlayer() {
        return videoStreamPlayer;
    }
}
