// Stand-in for the host player's video view: a FrameLayout with its event emitter, current video
// and video display. It plays no content.
package com.brightcove.player.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

public class BaseVideoView extends FrameLayout {
    private final EventEmitter eventEmitter = new EventEmitter();
    private final ExoPlayerVideoDisplayComponent videoDisplay = new ExoPlayerVideoDisplayComponent(this);
    private Video currentVideo;

    public BaseVideoView(Context context) {
        super(context);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public Video getCurrentVideo() {
        return currentVideo;
    }

    public void setCurrentVideo(Video video) {
        currentVideo = video;
    }

    public ExoPlayerVideoDisplayComponent getVideoDisplay() {
        return videoDisplay;
    }

    public ExoPlayerVideoDisplayComponent getPlayback() {
        return videoDisplay;
    }

    /** The current video's duration in ms, 0 without a video. */
    public long getDurationLong() {
        return currentVideo == null ? 0 : currentVideo.getDurationLong();
    }
}
