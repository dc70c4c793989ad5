// Stand-in for the host player's video display: content is live when the current video has no
// duration.
package com.brightcove.player.display;

import androidx.media3.exoplayer.ExoPlayer;

import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;

public class ExoPlayerVideoDisplayComponent {
    private final BaseVideoView videoView;
    private ExoPlayer exoPlayer;

    public ExoPlayerVideoDisplayComponent(BaseVideoView videoView) {
        this.videoView = videoView;
    }

    public boolean isLive() {
        Video video = videoView.getCurrentVideo();
        return video != null && video.getDurationLong() <= 0;
    }

    public ExoPlayer getExoPlayer() {
        if (exoPlayer == null) {
            exoPlayer = new ExoPlayer(videoView.getContext());
        }
        return exoPlayer;
    }
}
