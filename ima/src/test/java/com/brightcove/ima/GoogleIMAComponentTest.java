/*
 * Runs GoogleIMAComponent against a real BaseVideoView under Robolectric. The host events are
 * emitted by hand, and every plug-in event in RECORDED is logged in order, with the last event of
 * each type kept. The app's ads-request listener turns adTags into requests, so each test picks
 * its ads by filling that list before a cue point. idle advances the main looper to play a break;
 * the tests then compare event sequences, properties, analytics insights and component state.
 */
package com.brightcove.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.CuePoint;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GoogleIMAComponentTest {
    private static final String MP4 = "https://ads.example.com/ad.mp4";
    /**
     * Only these types are logged; tearDown cleans the component so nothing carries into the next
     * test.
     */
    private static final List<String> RECORDED = Arrays.asList(GoogleIMAEventType.ADS_REQUEST_FOR_VIDEO,
            GoogleIMAEventType.ADS_MANAGER_LOADED, "willInterruptContent", "adBreakStarted", "hideSeekControls",
            "adStarted", "adPaused", "adResumed", "adCompleted", "adBreakCompleted", "showSeekControls", "adError",
            "willResumeContent", "play");
    /**
     * The events of a break from manager load to the first ad start; BREAK_END follows when that
     * ad finishes.
     */
    private static final List<String> BREAK = Arrays.asList(GoogleIMAEventType.ADS_MANAGER_LOADED,
            "willInterruptContent", "adBreakStarted", "hideSeekControls", "adStarted");
    private static final List<String> BREAK_END = Arrays.asList("adCompleted", "adBreakCompleted", "showSeekControls");

    private final List<String> events = new ArrayList<>();
    /**
     * The latest event of each recorded type, for reading its properties.
     */
    private final Map<String, Event> last = new HashMap<>();
    /**
     * Each entry becomes one ads request, in order, when the component asks.
     */
    private final List<String> adTags = new ArrayList<>();
    private BaseVideoView view;
    private EventEmitter emitter;
    private GoogleIMAComponent ima;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BaseVideoView(activity);
        activity.setContentView(view);
        setVideo(60000L);
        emitter = view.getEventEmitter();
        for (String type : RECORDED) {
            emitter.on(type, event -> {
                events.add(type);
                last.put(type, event);
            });
        }
        // Built after the recording listeners, so they are already registered when the component
        // starts emitting.
        ima = new GoogleIMAComponent(view, emitter);
        emitter.on(GoogleIMAEventType.ADS_REQUEST_FOR_VIDEO, event -> {
            for (String adTag : adTags) {
                AdsRequest adsRequest = ImaSdkFactory.getInstance().createAdsRequest();
                adsRequest.setAdTagUrl(adTag);
                ((List<AdsRequest>) event.properties.get(GoogleIMAComponent.ADS_REQUESTS)).add(adsRequest);
            }
        });
    }

    @After
    public void tearDown() {
        ima.clean();
    }

    private void setVideo(Long duration) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("id", "v1");
        properties.put("duration", duration);
        view.setCurrentVideo(new Video(properties));
    }

    /**
     * Takes alternating keys and values.
     */
    private void emit(String type, Object... keysAndValues) {
        Map<String, Object> properties = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        emitter.emit(type, properties);
    }

    /** Plays the content to the position, then reaches a cue point there. */
    private void cuePointAt(int position) {
        emit("play", "playheadPosition", 0);
        emit("progress", "playheadPosition", position, "duration", 60000);
        // The log is cleared before the cue point, so only the request and break events remain.
        events.clear();
        emit("cuePoint", "cue_points", new ArrayList<>(Collections.singletonList(new CuePoint())));
    }

    private static void idle() {
        // One advance of the main looper; the tests show it carrying one request's break to its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    /**
     * Appends one break, and whatever follows it, to the given sequence.
     */
    private List<String> breakEvents(List<String> before, List<String> after) {
        List<String> expected = new ArrayList<>(before);
        expected.addAll(BREAK);
        expected.addAll(after);
        return expected;
    }

    private String insight(String type) {
        // The adInsights property, rendered as text for the contains checks.
        return String.valueOf(last.get(type).properties.get("adInsights"));
    }

    @Test
    public void startAsksTheAppForAdsAtACuePoint() {
        assertEquals(BaseIMAComponent.getSupportedMimeTypes(), ima.getAdsRenderingSettings().getMimeTypes());
        cuePointAt(5000);
        // With no tags, the request event is the only one that follows.
        assertEquals(Collections.singletonList(GoogleIMAEventType.ADS_REQUEST_FOR_VIDEO), events);
        Event request = last.get(GoogleIMAEventType.ADS_REQUEST_FOR_VIDEO);
        assertSame(view.getCurrentVideo(), request.properties.get("video"));
        // The app fills the component's own list rather than a copy.
        assertSame(ima.getCurrentAdsRequests(), request.properties.get(GoogleIMAComponent.ADS_REQUESTS));
        assertFalse(ima.isPlayingAd());
    }

    @Test
    public void adBreakPlaysEachRequestThenResumesTheContent() {
        adTags.addAll(Arrays.asList(MP4, "https://ads.example.com/second.mp4"));
        cuePointAt(5000);
        idle();
        idle();
        List<String> expected = breakEvents(Collections.singletonList(GoogleIMAEventType.ADS_REQUEST_FOR_VIDEO), BREAK_END);
        expected = breakEvents(expected, BREAK_END);
        expected.addAll(Arrays.asList("willResumeContent", "play"));
        assertEquals(expected, events);
        assertEquals("https://ads.example.com/second.mp4", last.get("adStarted").properties.get(GoogleIMAComponent.AD_TAG_URL));
        assertEquals(5000L, last.get("play").properties.get("playheadPositionLong"));
        assertEquals(true, last.get("play").properties.get("skipCuePoints"));
        assertEquals(2, ima.getCurrentAdIndex());
    }

    @Test
    public void postRollAfterCompletedLeavesTheContentEnded() {
        adTags.add(MP4);
        cuePointAt(5000);
        idle();
        emit("completed");
        cuePointAt(60000);
        assertTrue(insight("adBreakStarted").contains("adPodType=POST"));
        assertTrue(insight("adBreakStarted").contains("adsPodTimeOffset=60000"));
        idle();
        assertEquals(BREAK_END, events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void targetingValuesJoinTheCustParams() {
        Map<String, String> targeting = new LinkedHashMap<>();
        targeting.put("a", "1");
        targeting.put("b", "2");
        ima.updateAdTargetingValues(targeting);
        adTags.add(MP4 + "?sz=1");
        cuePointAt(5000);
        String expected = MP4 + "?sz=1&cust_params=a%3D1%26b%3D2";
        assertEquals(expected, ima.getCurrentAdsRequests().get(0).getAdTagUrl());
        assertEquals(expected, last.get("adStarted").properties.get(GoogleIMAComponent.AD_TAG_URL));
    }

    @Test
    public void adErrorsAreReportedAndTheContentResumes() {
        adTags.add("");
        cuePointAt(5000);
        Event error = last.get("adError");
        assertEquals(AdError.AdErrorType.LOAD, ((AdError) error.properties.get("error")).getErrorType());
        assertEquals(false, error.properties.get(GoogleIMAComponent.AD_WAS_PLAYING));
        assertFalse(events.contains("willResumeContent"));

        adTags.set(0, "https://ads.example.com/ad.ism");
        events.clear();
        emit("cuePoint");
        error = last.get("adError");
        assertEquals(AdError.AdErrorType.PLAY, ((AdError) error.properties.get("error")).getErrorType());
        assertEquals(true, error.properties.get(GoogleIMAComponent.AD_WAS_PLAYING));
        assertEquals(-1L, error.properties.get(GoogleIMAComponent.AD_PLAYHEAD_POSITION));
        assertEquals(Arrays.asList("adError", "willResumeContent", "play"), events.subList(events.size() - 3, events.size()));

        emit(GoogleIMAEventType.DID_FAIL_TO_PLAY_AD, "errorCode", 402);
        assertEquals("402", ((AdError) last.get("adError").properties.get("error")).getMessage());
        emit(GoogleIMAEventType.DID_FAIL_TO_PLAY_AD);
        assertEquals("1009", ((AdError) last.get("adError").properties.get("error")).getMessage());
    }

    @Test
    public void skippingTheAdOrTheAds() {
        adTags.add(MP4);
        cuePointAt(5000);
        events.clear();
        ima.skipCurrentAd();
        assertEquals(Arrays.asList("adCompleted", "adBreakCompleted", "showSeekControls", "willResumeContent", "play"), events);
        assertTrue(insight("adCompleted").contains("adsAdSkipped=true"));
        assertFalse(ima.isPlayingAd());

        adTags.add(MP4);
        cuePointAt(40000);
        ima.skipCurrentAds();
        assertEquals(Arrays.asList("adBreakCompleted", "showSeekControls", "willResumeContent", "play"),
                events.subList(events.size() - 4, events.size()));
        assertEquals(40000L, last.get("play").properties.get("playheadPositionLong"));
        assertFalse(ima.isPlayingAd());
        events.clear();
        idle();
        assertTrue(events.isEmpty());
        cuePointAt(50000);
        assertTrue(insight("adBreakStarted").contains("adPodType=MID"));

        emit("willChangeVideo");
        ima.useAdRules(true);
        emit("play");
        ima.skipCurrentAds();
        idle();
        idle();
        assertEquals(BREAK_END, events.subList(events.size() - 5, events.size() - 2));
    }

    @Test
    public void lifecyclePausesResumesAndCleansUp() {
        adTags.add(MP4);
        cuePointAt(5000);
        events.clear();
        emit("activityPaused");
        assertFalse(ima.isPlayingAd());
        idle();
        emit("fragmentResumed");
        assertTrue(ima.isPlayingAd());
        assertEquals(Arrays.asList("adPaused", "adResumed"), events);
        emit("activityDestroyed");
        assertFalse(ima.isPlayingAd());
        assertTrue(ima.getCurrentAdsRequests().isEmpty());
        idle();
        assertEquals(2, events.size());
    }

    @Test
    public void contentProgressIsNotReadyDuringAds() {
        assertSame(VideoProgressUpdate.VIDEO_TIME_NOT_READY, ima.getContentProgress());
        emit("progress", "playheadPositionLong", 7000L, "durationLong", 70000L, "playheadPosition", 1, "duration", 1);
        assertEquals(7000, ima.getContentProgress().getCurrentTimeMs());
        assertEquals(70000, ima.getContentProgress().getDurationMs());
        adTags.add(MP4);
        cuePointAt(5000);
        assertSame(VideoProgressUpdate.VIDEO_TIME_NOT_READY, ima.getContentProgress());
    }

    @Test
    public void adRulesRequestOnceOnFirstPlayAndDropBreaksOverLive() {
        ima.useAdRules(true);
        adTags.add(MP4);
        emit("play");
        assertTrue(events.contains("adBreakStarted"));
        assertTrue(insight("adBreakStarted").contains("adPodType=PRE"));
        idle();
        cuePointAt(5000);
        emit("play");
        assertFalse(events.contains(GoogleIMAEventType.ADS_REQUEST_FOR_VIDEO));

        emit("willChangeVideo");
        setVideo(null);
        emit("progress", "playheadPosition", 30000, "duration", 60000);
        events.clear();
        emit("play");
        assertEquals(Arrays.asList("play", GoogleIMAEventType.ADS_REQUEST_FOR_VIDEO, GoogleIMAEventType.ADS_MANAGER_LOADED), events);
    }

    @Test
    public void positionsAndState() {
        assertEquals(-1, ima.getAdPositionLong());
        ima.setContentPosition(1234);
        assertEquals(1234, ima.getContentPositionLong());
        adTags.add(MP4);
        cuePointAt(5000);
        assertTrue(ima.isPlayingAd());
        events.clear();
        emit("showMediaControls");
        assertEquals(Collections.singletonList("hideSeekControls"), events);
        assertEquals(0, ima.getCurrentAdIndex());
        assertEquals(5000, ima.getContentPositionLong());
        idle();
        assertFalse(ima.isPlayingAd());
        assertEquals(1, ima.getCurrentAdIndex());
        assertEquals(Arrays.asList("video/mp4", "video/webm", "audio/mp4", "audio/mpeg"),
                GoogleIMAComponent.getSupportedProgressiveMimeTypes());
    }

    @Test
    public void insightsRideOnTheAdEvents() throws InterruptedException {
        CountDownLatch viewable = new CountDownLatch(1);
        emitter.on("adViewableImpression", event -> viewable.countDown());
        adTags.add(MP4);
        cuePointAt(5000);
        assertTrue(insight("adBreakStarted").contains("eventName=ad_pod_start"));
        assertTrue(insight("adBreakStarted").contains("adsPodTimeOffset=5000"));
        assertTrue(insight("adStarted").contains("eventName=ad_start"));
        assertTrue(viewable.await(5, TimeUnit.SECONDS));
        idle();
        assertTrue(insight("adCompleted").contains("eventName=ad_complete"));
    }

    @Test
    public void shouldSkipAdBreakRules() {
        AdsLoader loader = loaderFeedingTheComponent();
        AdsRequest adsRequest = ImaSdkFactory.getInstance().createAdsRequest();
        adsRequest.setAdTagUrl(MP4);
        adsRequest.setContentProgressProvider(() -> new VideoProgressUpdate(12000, 60000));
        loader.requestAds(adsRequest);
        setVideo(null);
        assertFalse(ima.shouldSkipAdBreak());
        ima.useAdRules(true);
        assertTrue(ima.shouldSkipAdBreak());
        setVideo(60000L);
        assertFalse(ima.shouldSkipAdBreak());
        ima.mTargetSeekWithoutAdsPosition = 30000;
        assertTrue(ima.shouldSkipAdBreak());
        ima.mTargetSeekWithoutAdsPosition = 12000;
        assertFalse(ima.shouldSkipAdBreak());
        loader.contentComplete();
        loader.requestAds(adsRequest);
        ima.mTargetSeekWithoutAdsPosition = 30000;
        assertFalse(ima.shouldSkipAdBreak());

        setVideo(null);
        ima.mTargetSeekWithoutAdsPosition = -1;
        adsRequest.setContentProgressProvider(() -> VideoProgressUpdate.VIDEO_TIME_NOT_READY);
        loaderFeedingTheComponent().requestAds(adsRequest);
        assertFalse(ima.shouldSkipAdBreak());
        ima.adsManager = null;
        assertTrue(ima.shouldSkipAdBreak());
    }

    /**
     * The loader sets the component's adsManager directly, without the component's listeners.
     */
    private AdsLoader loaderFeedingTheComponent() {
        AdsLoader loader = ImaSdkFactory.getInstance().createAdsLoader(view.getContext(), null,
                ImaSdkFactory.createAdDisplayContainer(view, GoogleIMAVideoAdPlayer.create(view, view, null)));
        loader.addAdsLoadedListener(event -> ima.adsManager = event.getAdsManager());
        return loader;
    }
}
