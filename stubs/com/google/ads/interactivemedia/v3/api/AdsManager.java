// Stand-in for the IMA SDK (an ad service: no network, no VAST): plays one break of one ad on the display
// container's player and tells its listeners how the break goes, from the player's callbacks that
// its loader hands on.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdsManager {
    private final VideoAdPlayer player;
    private final Ad ad;
    private final AdMediaInfo adMediaInfo;
    private final List<AdEvent.AdEventListener> adEventListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> adErrorListeners = new ArrayList<>();
    private boolean discarded;
    private boolean destroyed;
    /** Whether the ad is loaded on the player and has not ended. */
    private boolean adLoaded;

    AdsManager(VideoAdPlayer player, Ad ad, AdMediaInfo adMediaInfo) {
        this.player = player;
        this.ad = ad;
        this.adMediaInfo = adMediaInfo;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        adEventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        adErrorListeners.add(listener);
    }

    public void init(AdsRenderingSettings adsRenderingSettings) {
    }

    public Ad getCurrentAd() {
        return ad;
    }

    /** The break's offset in seconds. */
    public List<Float> getAdCuePoints() {
        return Collections.singletonList((float) ad.getAdPodInfo().getTimeOffset());
    }

    public void discardAdBreak() {
        discarded = true;
    }

    /** Loads the ad and asks for the content's pause; then plays the ad unless the break was discarded. */
    public void start() {
        fire(AdEventType.LOADED);
        fire(AdEventType.CONTENT_PAUSE_REQUESTED);
        if (discarded) {
            fire(AdEventType.ALL_ADS_COMPLETED);
        } else if (!destroyed) {
            adLoaded = true;
            player.loadAd(adMediaInfo, ad.getAdPodInfo());
            player.playAd(adMediaInfo);
        }
    }

    public void pause() {
        player.pauseAd(adMediaInfo);
    }

    public void resume() {
        player.playAd(adMediaInfo);
    }

    public void skip() {
        adLoaded = false;
        fire(AdEventType.SKIPPED);
        player.stopAd(adMediaInfo);
        endBreak();
    }

    /** Stops a loaded ad that has not ended; no event follows. */
    public void destroy() {
        destroyed = true;
        if (adLoaded) {
            adLoaded = false;
            player.stopAd(adMediaInfo);
        }
    }

    void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate progress) {
        fire(AdEventType.AD_PROGRESS);
    }

    void onPlay(AdMediaInfo adMediaInfo) {
        fire(AdEventType.STARTED);
    }

    void onPause(AdMediaInfo adMediaInfo) {
        fire(AdEventType.PAUSED);
    }

    void onResume(AdMediaInfo adMediaInfo) {
        fire(AdEventType.RESUMED);
    }

    void onEnded(AdMediaInfo adMediaInfo) {
        adLoaded = false;
        fire(AdEventType.COMPLETED);
        endBreak();
    }

    void onError(AdMediaInfo adMediaInfo) {
        adLoaded = false;
        AdError error = new AdError(AdError.AdErrorType.PLAY, 0, "The ad could not be played: " + adMediaInfo.getUrl());
        for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(adErrorListeners)) {
            if (!destroyed) {
                listener.onAdError(() -> error);
            }
        }
    }

    private void endBreak() {
        fire(AdEventType.CONTENT_RESUME_REQUESTED);
        fire(AdEventType.ALL_ADS_COMPLETED);
    }

    private void fire(AdEventType type) {
        AdEvent adEvent = new AdEvent(type, ad);
        for (AdEvent.AdEventListener listener : new ArrayList<>(adEventListeners)) {
            if (destroyed) {
                return;
            }
            listener.onAdEvent(adEvent);
        }
    }
}
