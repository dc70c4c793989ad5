/*
 * Checks that GoogleIMAVideoAdPlayer turns what the host's ExoAdPlayer reports into IMA
 * VideoAdPlayer callbacks, and that it answers IMA's queries for progress, ad type and volume.
 * setUp builds the player on a fresh BaseVideoView and registers one callback that writes every
 * IMA event as a string into calls, so a test can compare a whole sequence at once. The playAd
 * helper hands over each ad in the order setAd, loadAd, playAd. The host ad player here runs each
 * ad as a ten-second timer on the main looper, which moves only when a test idles it, so an ad
 * ends exactly when a test idles past its remaining time.
 */
package com.brightcove.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.brightcove.player.ads.AdAsset;
import com.brightcove.player.view.BaseVideoView;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleIMAVideoAdPlayerTest {
    private static final String MP4 = "https://ads.example.com/ad.mp4";
    /**
     * The event log filled by setUp's callback and read by the assertions; JUnit builds a new test
     * instance for each test, so the log starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();
    private GoogleIMAVideoAdPlayer player;

    @Before
    public void setUp() {
        BaseVideoView view = new BaseVideoView(RuntimeEnvironment.getApplication());
        player = GoogleIMAVideoAdPlayer.create(view, view, null);
        player.addCallback(new VideoAdPlayer.VideoAdPlayerCallback() {
            public void onAdProgress(AdMediaInfo info, VideoProgressUpdate progress) {
                // Both values are in ms, so a seek to 4000 in a 10000 ms ad is logged as progress
                // 4000/10000.
                calls.add("progress " + progress.getCurrentTimeMs() + "/" + progress.getDurationMs());
            }

            public void onPlay(AdMediaInfo info) {
                // Keeps the URL so the log shows which media started; error entries keep it for
                // the same reason.
                calls.add("play " + info.getUrl());
            }

            public void onPause(AdMediaInfo info) {
                calls.add("pause");
            }

            public void onResume(AdMediaInfo info) {
                calls.add("resume");
            }

            public void onEnded(AdMediaInfo info) {
                calls.add("ended");
            }

            public void onError(AdMediaInfo info) {
                calls.add("error " + info.getUrl());
            }

            public void onContentComplete() {
                calls.add("contentComplete");
            }
        });
    }

    /**
     * Sets the ad before loading it, because adIsLoadedOnlyAfterSetAd expects a load with no ad
     * set to give no callbacks; podTimeOffset becomes the pod's time offset, from which the ad
     * type follows.
     */
    private void playAd(String url, double podTimeOffset) {
        player.setAd(new Ad("ad", "Ad", 10, new AdPodInfo(0, podTimeOffset, 1, 1, 10)));
        player.loadAd(new AdMediaInfo(url), null);
        player.playAd(new AdMediaInfo(url));
    }

    @Test
    public void hostAdPlayerEventsBecomeImaCallbacks() {
        playAd(MP4, 0);
        assertTrue(player.isPlaying());
        // Pausing a running ad stops its timer with its remaining time kept and logs pause.
        player.pauseAd(new AdMediaInfo(MP4));
        assertFalse(player.isPlaying());
        // Playing the same media again while paused counts as a resume, so it logs resume rather
        // than a second play, and the timer restarts with the time that was left.
        player.playAd(new AdMediaInfo(MP4));
        // Ten seconds covers all of the remaining time, so the ad completes and logs ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(player.isPlaying());
        playAd(MP4, 0);
        // A skip also shows in the log as ended, not as a callback of its own.
        player.skipAd();
        // A Smooth Streaming URL is expected to fail at once: the log gets an error entry with its
        // URL and no play entry.
        playAd("https://ads.example.com/ad.ism", 0);
        player.onContentComplete();
        assertEquals(Arrays.asList("play " + MP4, "pause", "resume", "ended", "play " + MP4, "ended",
                "error https://ads.example.com/ad.ism", "contentComplete"), calls);
    }

    @Test
    public void adIsLoadedOnlyAfterSetAd() {
        // With no setAd first, loading and playing give no callbacks at all, yet the player still
        // records the media info it was handed.
        player.loadAd(new AdMediaInfo(MP4), null);
        player.playAd(new AdMediaInfo(MP4));
        assertTrue(calls.isEmpty());
        assertEquals(MP4, player.getCurrentAdMediaInfo().getUrl());
    }

    @Test
    public void deliveryTypeFromTheUrlAndAdTypeFromThePodOffset() {
        // The content type comes from the URL's path alone, so the query string does not stop this
        // from being HLS; the .mpd URL is DASH, and both are expected to play.
        playAd("https://ads.example.com/ad.m3u8?x=1", 0);
        playAd("https://ads.example.com/ad.mpd", 0);
        assertEquals(Arrays.asList("play https://ads.example.com/ad.m3u8?x=1", "play https://ads.example.com/ad.mpd"), calls);
        // A pod offset of 0 gives a preroll, -1 a postroll and another offset such as 12.5 a
        // midroll; no pod info gives UNKNOWN.
        assertEquals(AdAsset.AdType.PREROLL, player.getAdType(new AdPodInfo(0, 0, 1, 1, 10)));
        assertEquals(AdAsset.AdType.POSTROLL, player.getAdType(new AdPodInfo(-1, -1, 1, 1, 10)));
        assertEquals(AdAsset.AdType.MIDROLL, player.getAdType(new AdPodInfo(1, 12.5, 1, 1, 10)));
        assertEquals(AdAsset.AdType.UNKNOWN, player.getAdType(null));
    }

    @Test
    public void progressAndDuration() {
        // Before any ad has played, progress reports -1 for both the time and the duration.
        assertEquals(-1, player.getAdProgress().getCurrentTimeMs());
        assertEquals(-1, player.getAdProgress().getDurationMs());
        playAd(MP4, 0);
        // The duration reported in progress comes from this call, in ms.
        player.onDurationChanged(10000);
        // Seeking to 4000 of the 10000 ms run leaves 6000 ms on the timer and logs progress
        // 4000/10000 right after the play entry.
        player.seekTo(4000);
        assertEquals("progress 4000/10000", calls.get(1));
        assertEquals(4000, player.getCurrentPositionLong());
        // After 5 of the remaining 6000 ms nothing more is logged, so no periodic progress reaches
        // the log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("play " + MP4, "progress 4000/10000"), calls);
        // The sixth second uses up the remaining time, so the ad ends as the third entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ended", calls.get(2));
    }

    @Test
    public void volumeIsAPercentageOfTheMusicStream() {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).setStreamMaxVolume(15);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // 7 of a 15-step maximum is 46.7%, which comes back as 46, so the percentage is truncated
        // rather than rounded.
        assertEquals(46, player.getVolume());
        player.release();
        // After release the volume reads 0.
        assertEquals(0, player.getVolume());
    }
}
