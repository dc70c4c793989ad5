// Stand-in for the host player's ad player types: its listener and its settings.
package com.brightcove.player.ads;

import androidx.media3.exoplayer.DefaultRenderersFactory;

public interface AdPlayer {

    interface Listener<T> {
        void onAdProgress(long position, T ad);

        void onAdStarted(T ad);

        void onAdCompleted(T ad);

        void onAdPaused(T ad);

        void onAdResumed(T ad);

        void onAdSkipped(T ad);

        void onError(T ad, Exception error);
    }

    /** The stand-in ad player plays no media and shows no controls, so it keeps no settings. */
    final class AdPlayerSettings {
        public static final class Builder {
            public Builder handleAdEvents(boolean handleAdEvents) {
                return this;
            }

            public Builder showPlayPauseButton(boolean showPlayPauseButton) {
                return this;
            }

            public Builder setRenderersFactory(DefaultRenderersFactory renderersFactory) {
                return this;
            }

            public AdPlayerSettings build() {
                return new AdPlayerSettings();
            }
        }
    }
}
