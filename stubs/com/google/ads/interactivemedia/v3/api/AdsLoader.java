// Stand-in for the IMA SDK (an ad service: no network, no VAST): loads the ads of a request. Each
// request is answered at once with one break of one linear ad whose media is the ad tag URL. The
// player's callbacks go to the last ads manager handed out.
package com.google.ads.interactivemedia.v3.api;

import android.net.Uri;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader implements VideoAdPlayer.VideoAdPlayerCallback {
    /** The length of each ad, in seconds. */
    private static final double AD_DURATION = 10;

    private final AdDisplayContainer adDisplayContainer;
    private final List<AdsLoadedListener> adsLoadedListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> adErrorListeners = new ArrayList<>();
    private int breakCount;
    private boolean contentCompleted;
    private AdsManager adsManager;

    AdsLoader(AdDisplayContainer adDisplayContainer) {
        this.adDisplayContainer = adDisplayContainer;
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        adsLoadedListeners.add(listener);
    }

    public void removeAdsLoadedListener(AdsLoadedListener listener) {
        adsLoadedListeners.remove(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        adErrorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        adErrorListeners.remove(listener);
    }

    /** Later breaks are post-rolls. */
    public void contentComplete() {
        contentCompleted = true;
    }

    /**
     * Gives the loaded listeners an ads manager whose break stands at the content position that the
     * request's progress provider tells (0 when not ready, -1 after the content completed), or the
     * error listeners a LOAD error when the request has no ad tag URL.
     */
    public void requestAds(AdsRequest request) {
        String adTagUrl = request.getAdTagUrl();
        if (adTagUrl == null || adTagUrl.isEmpty()) {
            AdError error = new AdError(AdError.AdErrorType.LOAD, 0, "The ads request has no ad tag URL");
            for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(adErrorListeners)) {
                listener.onAdError(() -> error);
            }
            return;
        }
        double timeOffset = -1;
        if (!contentCompleted) {
            VideoProgressUpdate progress = request.getContentProgressProvider().getContentProgress();
            timeOffset = Math.max(0, progress.getCurrentTimeMs()) / 1000d;
        }
        int podIndex = timeOffset == -1 ? -1 : breakCount;
        breakCount++;
        Ad ad = new Ad(String.valueOf(breakCount), Uri.parse(adTagUrl).getLastPathSegment(), AD_DURATION,
                new AdPodInfo(podIndex, timeOffset, 1, 1, AD_DURATION));
        if (adsManager == null) {
            adDisplayContainer.getPlayer().addCallback(this);
        }
        adsManager = new AdsManager(adDisplayContainer.getPlayer(), ad, new AdMediaInfo(adTagUrl));
        for (AdsLoadedListener listener : new ArrayList<>(adsLoadedListeners)) {
            listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(adsManager));
        }
    }

    @Override
    public void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate progress) {
        adsManager.onAdProgress(adMediaInfo, progress);
    }

    @Override
    public void onPlay(AdMediaInfo adMediaInfo) {
        adsManager.onPlay(adMediaInfo);
    }

    @Override
    public void onPause(AdMediaInfo adMediaInfo) {
        adsManager.onPause(adMediaInfo);
    }

    @Override
    public void onResume(AdMediaInfo adMediaInfo) {
        adsManager.onResume(adMediaInfo);
    }

    @Override
    public void onEnded(AdMediaInfo adMediaInfo) {
        adsManager.onEnded(adMediaInfo);
    }

    @Override
    public void onError(AdMediaInfo adMediaInfo) {
        adsManager.onError(adMediaInfo);
    }

    @Override
    public void onContentComplete() {
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }
}
