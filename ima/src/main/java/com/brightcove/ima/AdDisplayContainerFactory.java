package com.brightcove.ima;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;

/**
 * Creates the IMA display containers in which ads are shown.
 */
public interface AdDisplayContainerFactory {

    /**
     * @deprecated use {@link #createAdDisplayContainer(BaseAdVideoPlayer)} instead
     */
    @Deprecated
    AdDisplayContainer createAdDisplayContainer(GoogleIMAVideoAdPlayer googleIMAVideoAdPlayer);

    /**
     * Creates the container of client side ads played by the given player.
     */
    AdDisplayContainer createAdDisplayContainer(BaseAdVideoPlayer imaVideoPlayer);

    /**
     * Creates the container of server side (DAI) ads played by the given player.
     */
    StreamDisplayContainer createStreamDisplayContainer(BaseAdVideoPlayer daiVideoPlayer);

    /**
     * @return The ViewGroup in which ads are shown.
     */
    ViewGroup getViewContainer();
}
