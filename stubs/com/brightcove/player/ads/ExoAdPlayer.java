// Stand-in for the host player's ad player. It plays no media: an ad runs for PLAY_TIME_MS on the
// main looper, and the player reports to its listeners what happens to it.
package com.brightcove.player.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.DeliveryType;

import java.util.ArrayList;
import java.util.List;

public class ExoAdPlayer {
    /** How long each ad plays, in ms. */
    private static final long PLAY_TIME_MS = 10000;

    private final List<AdPlayer.Listener<AdAsset>> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = this::onEnd;
    private AdAsset adAsset;
    private boolean paused;
    private long remainingMs;
    private long endsAt;

    private ExoAdPlayer() {
    }

    /**
     * Ignores its view group, emitter and settings, unlike the host SDK's ad player, which plays
     * the ad in the given view group.
     */
    public static ExoAdPlayer create(ViewGroup viewGroup, EventEmitter eventEmitter,
                                     AdPlayer.AdPlayerSettings settings) {
        return new ExoAdPlayer();
    }

    public void addListener(AdPlayer.Listener<AdAsset> listener) {
        listeners.add(listener);
    }

    public void loadAd(AdAsset adAsset) {
        cancel();
        this.adAsset = adAsset;
        paused = false;
        remainingMs = PLAY_TIME_MS;
    }

    public void playAd() {
        if (adAsset == null) {
            return;
        }
        AdAsset ad = adAsset;
        if (ad.getDeliveryType() == DeliveryType.UNKNOWN) {
            adAsset = null;
            for (AdPlayer.Listener<AdAsset> listener : new ArrayList<>(listeners)) {
                listener.onError(ad, new IllegalStateException("Unsupported ad media: " + ad.getUrl()));
            }
            return;
        }
        cancel();
        post();
        for (AdPlayer.Listener<AdAsset> listener : new ArrayList<>(listeners)) {
            if (paused) {
                listener.onAdResumed(ad);
            } else {
                listener.onAdStarted(ad);
            }
        }
        paused = false;
    }

    public void pauseAd() {
        if (cancel()) {
            paused = true;
            for (AdPlayer.Listener<AdAsset> listener : new ArrayList<>(listeners)) {
                listener.onAdPaused(adAsset);
            }
        }
    }

    public void skipAd() {
        AdAsset ad = adAsset;
        if (ad != null) {
            stop();
            for (AdPlayer.Listener<AdAsset> listener : new ArrayList<>(listeners)) {
                listener.onAdSkipped(ad);
            }
        }
    }

    public void seekTo(long position) {
        if (adAsset != null) {
            boolean running = cancel();
            remainingMs = Math.max(0, PLAY_TIME_MS - position);
            if (running) {
                post();
            }
            for (AdPlayer.Listener<AdAsset> listener : new ArrayList<>(listeners)) {
                listener.onAdProgress(position, adAsset);
            }
        }
    }

    public void stop() {
        cancel();
        adAsset = null;
    }

    public void release() {
        stop();
        listeners.clear();
    }

    private void post() {
        endsAt = SystemClock.uptimeMillis() + remainingMs;
        handler.postDelayed(end, remainingMs);
    }

    /** Stops the running ad's clock. Returns whether an ad was running. */
    private boolean cancel() {
        boolean running = handler.hasCallbacks(end);
        if (running) {
            handler.removeCallbacks(end);
            remainingMs = Math.max(0, endsAt - SystemClock.uptimeMillis());
        }
        return running;
    }

    private void onEnd() {
        AdAsset ad = adAsset;
        adAsset = null;
        for (AdPlayer.Listener<AdAsset> listener : new ArrayList<>(listeners)) {
            listener.onAdCompleted(ad);
        }
    }
}
