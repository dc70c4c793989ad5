package com.brightcove.ima;

/**
 * Player for video ads played alongside a regular content video player.
 */
public interface BaseAdVideoPlayer {

    /**
     * Release resources held by the video ad player during IMAComponent cleanup
     */
    void release();

    /**
     * Indicates whether the video ad player is currently playing.
     *
     * @return Whether or not the video ad player is currently playing.
     */
    boolean isPlaying();

    /**
     * Used to get the video ad player's current playhead position.
     *
     * @return The video ad player's current playhead position.
     */
    long getCurrentPositionLong();

    /**
     * Indicate that the content video has completed.
     */
    void onContentComplete();
}
