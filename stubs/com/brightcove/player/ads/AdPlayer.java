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

    final class AdPlayerSettings {
        private boolean handleAdEvents = true;
        private boolean showPlayPauseButton = true;
        private DefaultRenderersFactory renderersFactory;

        public static final class Builder {
            private final AdPlayerSettings settings = new AdPlayerSettings();

            public Builder handleAdEvents(boolean handleAdEvents) {
                settings.handleAdEvents = handleAdEvents;
                return this;
            }

            public Builder showPlayPauseButton(boolean showPlayPauseButton) {
                settings.showPlayPauseButton = showPlayPauseButton;
                return this;
            }

            public Builder setRenderersFactory(DefaultRenderersFactory renderersFactory) {
                settings.renderersFactory = renderersFactory;
                return this;
            }

            public AdPlayerSettings build() {
                return settings;
            }
        }
    }
}
