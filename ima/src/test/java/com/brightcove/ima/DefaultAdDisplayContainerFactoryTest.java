/*
 * Checks that the default factory builds ad and stream containers around the ViewGroup it was
 * given, holding the given player. It also checks that the factory refuses players of the wrong
 * kind, a null player, and a null ViewGroup.
 */
package com.brightcove.ima;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.widget.FrameLayout;

import com.brightcove.player.view.BaseVideoView;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultAdDisplayContainerFactoryTest {

    @Test
    public void containersWrapTheViewGroupAndRefusePlayersOfTheWrongKind() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout viewGroup = new FrameLayout(context);
        DefaultAdDisplayContainerFactory factory = new DefaultAdDisplayContainerFactory(viewGroup);
        GoogleIMAVideoAdPlayer adPlayer = GoogleIMAVideoAdPlayer.create(new BaseVideoView(context), viewGroup, null);
        // A player that is a BaseAdVideoPlayer and a VideoStreamPlayer, but not a
        // GoogleIMAVideoAdPlayer.
        StreamPlayer streamPlayer = new StreamPlayer();

        // The cast selects the BaseAdVideoPlayer overload; the uncast call below uses the
        // deprecated one.
        AdDisplayContainer adContainer = factory.createAdDisplayContainer((BaseAdVideoPlayer) adPlayer);
        assertSame(viewGroup, adContainer.getAdContainer());
        assertSame(adPlayer, adContainer.getPlayer());
        assertSame(adPlayer, factory.createAdDisplayContainer(adPlayer).getPlayer());
        StreamDisplayContainer streamContainer = factory.createStreamDisplayContainer(streamPlayer);
        assertSame(viewGroup, streamContainer.getAdContainer());
        assertSame(streamPlayer, streamContainer.getVideoStreamPlayer());

        // Each mismatch or null player is refused with IllegalArgumentException, while a null
        // ViewGroup is refused with NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> factory.createAdDisplayContainer(streamPlayer));
        assertThrows(IllegalArgumentException.class, () -> factory.createAdDisplayContainer((BaseAdVideoPlayer) null));
        assertThrows(IllegalArgumentException.class, () -> factory.createStreamDisplayContainer(adPlayer));
        assertThrows(NullPointerException.class, () -> new DefaultAdDisplayContainerFactory(null));
    }

    /**
     * Minimal stream player; its methods only return fixed values.
     */
    private static class StreamPlayer implements BaseAdVideoPlayer, VideoStreamPlayer {
        public void release() {
        }

        public boolean isPlaying() {
            return false;
        }

        public long getCurrentPositionLong() {
            return 0;
        }

        public void onContentComplete() {
        }
    }
}
