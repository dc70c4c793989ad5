/*
 * Builds IMA display containers over one fixed ViewGroup by handing the given player to the
 * ImaSdkFactory static creators. The non-deprecated overloads first check that the player also
 * implements the matching IMA player interface and throw IllegalArgumentException otherwise.
 */
package com.brightcove.ima;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.util.Objects;

/**
 * Default implementation of {@link AdDisplayContainerFactory} that does nothing other than wrap a
 * {@link ViewGroup}.
 */
public class DefaultAdDisplayContainerFactory implements AdDisplayContainerFactory {
    /**
     * The single view every created container is attached to.
     */
    private final ViewGroup viewGroup;

    /**
     * Rejects null right away with NullPointerException, so container creation never receives a
     * null view.
     */
    public DefaultAdDisplayContainerFactory(@NonNull ViewGroup viewGroup) {
        Objects.requireNonNull(viewGroup);
        this.viewGroup = viewGroup;
    }

    @Override
    @Deprecated
    public AdDisplayContainer createAdDisplayContainer(GoogleIMAVideoAdPlayer googleIMAVideoAdPlayer) {
        return ImaSdkFactory.createAdDisplayContainer(getViewContainer(), googleIMAVideoAdPlayer);
    }

    @Override
    public AdDisplayContainer createAdDisplayContainer(BaseAdVideoPlayer imaVideoPlayer) {
        // BaseAdVideoPlayer is not itself a VideoAdPlayer, so this check guards the cast; null or
        // another player type throws below.
        if (imaVideoPlayer instanceof VideoAdPlayer) {
            return ImaSdkFactory.createAdDisplayContainer(getViewContainer(), (VideoAdPlayer) imaVideoPlayer);
        } else {
            throw new IllegalArgumentException("The IMAVideoPlayer should be an instance of the AdDisplayContainer");
        }
    }

    @Override
    public StreamDisplayContainer createStreamDisplayContainer(BaseAdVideoPlayer daiVideoPlayer) {
        // Same guard for stream playback: null or a non-VideoStreamPlayer throws.
        if (daiVideoPlayer instanceof VideoStreamPlayer) {
            return ImaSdkFactory.createStreamDisplayContainer(getViewContainer(), (VideoStreamPlayer) daiVideoPlayer);
        } else {
            throw new IllegalArgumentException("The DAIVideoPlayer should be an instance of the VideoStreamPlayer");
        }
    }

    @Override
    public ViewGroup getViewContainer() {
        return viewGroup;
    }
}
