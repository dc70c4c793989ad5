package com.brightcove.ima;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.CuePoint;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This is the base class for playing video ads along side a regular content
 * video player. It manages the ads system for the player.
 */
@Emits(events = {"adBreakCompleted",
        "adCompleted",
        "adError",
        "adPaused",
        "adProgress",
        "adResumed",
        "adBreakStarted",
        "adStarted",
        "completed",
        "error",
        "pause",
        "play",
        "willInterruptContent",
        "willResumeContent",
        "registerPlugin",
        "setCuePoints",
        GoogleIMAEventType.ADS_MANAGER_LOADED,
        GoogleIMAEventType.ADS_REQUEST_FOR_VIDEO,
        GoogleIMAEventType.DID_FAIL_TO_PLAY_AD,
        "showSeekControls",
        "hideSeekControls"})
@ListensFor(events = {"activityCreated",
        "activityPaused",
        "activityResumed",
        "activitySaveInstanceState",
        "activityStarted",
        "activityDestroyed",
        "completed",
        "cuePoint",
        "fragmentCreatedView",
        "fragmentPaused",
        "fragmentResumed",
        "fragmentSaveInstanceState",
        "fragmentStarted",
        "fragmentDestroyed",
        "play",
        "progress",
        "seekTo",
        "willChangeVideo",
        "videoDurationChanged",
        GoogleIMAEventType.ADS_MANAGER_LOADED,
        GoogleIMAEventType.DID_FAIL_TO_PLAY_AD,
        "showMediaControls"})
public abstract class BaseIMAComponent extends AbstractComponent implements AdErrorEvent.AdErrorListener,
        AdsLoader.AdsLoadedListener, AdEvent.AdEventListener, ContentProgressProvider {
    protected static String TAG = BaseIMAComponent.class.getSimpleName();

    /**
     * MIME types for streaming formats supported for ads.
     */
    private static final String VAST_DASH_MIME_TYPE = "application/dash+xml";
    private static final String VAST_HLS_MIME_TYPE = "application/x-mpegURL";
    /**
     * MIME types for progressive formats supported for ads.
     */
    private static final String VAST_MP4_MIME_TYPE = "video/mp4";
    private static final String VAST_WEBM_MIME_TYPE = "video/webm";
    private static final String VAST_AUDIO_MP4_MIME_TYPE = "audio/mp4";
    private static final String VAST_AUDIO_MPEG_MIME_TYPE = "audio/mpeg";
    protected static final String IMA_ERROR_CODE_KEY = "errorCode";
    protected static final String IMA_VAST_MEDIA_TIMEOUT_ERROR_CODE = "402";
    protected static final String IMA_UNSUPPORTED_MIME_TYPE_ERROR_CODE = "403";
    protected static final String IMA_AD_LOAD_ERROR_CODE = "1009";
    /**
     * Event.PROPERTIES key to hold the ads requests.
     */
    public static final String ADS_REQUESTS = "adsRequests";

    /**
     * Event.PROPERTIES key to hold the value of current adEvent.
     */
    public static final String AD_EVENT = "adEvent";

    /**
     * Event.PROPERTIES key to hold the value of current adTagUrl.
     */
    public static final String AD_TAG_URL = "adTagUrl";

    /**
     * Event.PROPERTIES key to hold the ads manager.
     */
    public static final String ADS_MANAGER = "adsManager";

    /**
     * Event.PROPERTIES key to hold the value of ad playhead position.
     */
    public static final String AD_PLAYHEAD_POSITION = "adPlayheadPosition";

    /**
     * Event.PROPERTIES key to hold the value indicating whether an ad was playing.
     */
    public static final String AD_WAS_PLAYING = "adWasPlaying";

    public static final String TAG_NON_PERSONALIZED_ADS = "npa";
    public static final String TAG_FOR_USERS_UNDER_AGE = "tfua";

    /**
     * Indicate the RDP signal Key(rdp) to be sent to Google
     * with requestAds.<br>
     * <p>Google RDP (Restrict Data Processing) Signal</p>
     */
    public static final String TAG_GOOGLE_RDP_SIGNAL = "rdp";

    /**
     * Indicate the RDP signal Key(us_privacy) to be sent to Google
     * with requestAds.<br>
     * <p>IAB RDP(Restrict Data Processing Signal)</p>
     */
    public static final String TAG_IAB_RDP_SIGNAL = "us_privacy";
    public static final String TAG_LIMITED_ADS = "ltd";

    /**
     * The IMA SDK Factory instance.
     */
    @NonNull
    protected ImaSdkFactory sdkFactory;
    @NonNull
    protected ImaSdkSettings sdkSettings;
    /**
     * The {@code AdsRenderingSettings} for this IMA SDK implementation.
     */
    @NonNull
    protected AdsRenderingSettings adsRenderingSettings;
    @NonNull
    protected AdDisplayContainerFactory adDisplayContainerFactory;
    @Nullable
    protected AdDisplayContainer adDisplayContainer;
    @Nullable
    protected StreamDisplayContainer streamDisplayContainer;
    /**
     * The IMA SDK object used to load the ads.
     */
    @Nullable
    protected AdsLoader adsLoader;
    @Nullable
    protected AdsManager adsManager;
    @NonNull
    protected List<AdsRequest> currentAdsRequests = new ArrayList<>();
    // Index into currentAdsRequests. It can point past the end, so getAdEventProperties() checks
    // the size before reading.
    protected int currentAdIndex;
    @Nullable
    protected Video video;
    protected ArrayList<CuePoint> cuePoints;
    /**
     * The {@code VideoView} instance where content and ad playback occurs.
     */
    protected BaseVideoView baseVideoView;
    /**
     * The {@code AdVideoPlayer} instance reference used to manage ad playback.
     */
    @Nullable
    protected BaseAdVideoPlayer googleIMAVideoAdPlayer;

    /**
     * Used to indicate whether an ad is playing.
     */
    protected boolean isPresentingAd;

    /**
     * Indicate whether the content video is currently being replaced.
     */
    protected boolean isSwitchingVideos;

    /**
     * Whether ad rules are in use. When set, ad breaks may be discarded by
     * {@link #shouldSkipAdBreak()} and {@link #skipCurrentAds()} keeps the ads manager.
     */
    protected boolean useAdRules;

    protected AdsManagerState adsManagerState;

    protected boolean videoHasCompleted;
    /**
     * Track if BaseVideoView is paused via lifecycle methods.
     */
    protected boolean lifecyclePaused;
    protected long duration;
    protected long playheadPosition;
    // -1 means no seek-without-ads target. shouldSkipAdBreak() acts only when this is above 0, so
    // 0 also means no target.
    protected long mTargetSeekWithoutAdsPosition = -1L;
    /**
     * Snapshot of a {@code play} event whose playhead position properties identify the
     * content position to resume from.
     */
    protected Event originalEvent;
    // Rewrites ad tag URLs so that adTargetingValues are added to their cust_params.
    protected final AdRequestUpdater adRequestUpdater = new AdRequestUpdater();
    @NonNull
    protected Map<String, String> adTargetingValues = new LinkedHashMap<>();
    protected StreamManager streamManager;

    // Activity and fragment lifecycle events both map to the same pause, resume and release hooks.
    // Either destroy event runs clean().
    public BaseIMAComponent(EventEmitter eventEmitter) {
        super(eventEmitter, BaseIMAComponent.class);
        sdkFactory = ImaSdkFactory.getInstance();
        addListener("progress", new OnProgressListener());
        addListener("activityPaused", event -> onPause());
        addListener("activityResumed", event -> onResume());
        addListener("activityDestroyed", event -> onRelease());
        addListener("fragmentPaused", event -> onPause());
        addListener("fragmentResumed", event -> onResume());
        addListener("fragmentDestroyed", event -> onRelease());
    }

    private class OnProgressListener implements EventListener {
        @Override
        public void processEvent(Event e) {
            // Prefers the long properties and falls back to the int ones.
            duration = e.properties.containsKey("durationLong") ? e.getLongProperty("durationLong") : e.getIntegerProperty("duration");
            playheadPosition = e.properties.containsKey("playheadPositionLong") ? e.getLongProperty("playheadPositionLong") : e.getIntegerProperty("playheadPosition");
        }
    }

    public void updateAdTargetingValues(@NonNull Map<String, String> adTargetingValues) {
        // Checked before clearing, so a null argument throws and leaves the previous values in
        // place.
        Objects.requireNonNull(adTargetingValues);

        // Entries are copied into the existing map rather than keeping the caller's map. Keys from
        // an earlier call are dropped.
        this.adTargetingValues.clear();
        this.adTargetingValues.putAll(adTargetingValues);
    }


    /**
     * @return Returns the current ad index.
     */
    public int getCurrentAdIndex() {
        return currentAdIndex;
    }

    /**
     * @return The list of current ad requests.
     */
    @NonNull
    public List<AdsRequest> getCurrentAdsRequests() {
        // Returns the live list, not a copy. clean() empties this same list.
        return currentAdsRequests;
    }

    /**
     * This method detects whether the source is live
     * by asking the video display of the video view.
     *
     * @return Boolean indicating live or not
     */
    protected boolean isLive() {
        boolean isLive = false;
        if (baseVideoView != null) {
            isLive = baseVideoView.getVideoDisplay().isLive();
        }

        return isLive;
    }

    /**
     * This method detects whether a particular cue point is likely to represent a pre-roll. It does
     * so by comparing the cue point position given to the beginning of the video.
     *
     * @param cuePointPositionLong The time position of the cue point in msec
     * @return Boolean true if the cue point is likely a pre-roll
     */
    protected boolean isPreRoll(long cuePointPositionLong) {
        // Only exactly 0 counts. The -1 that shouldSkipAdBreak() uses for missing pod info is not
        // a pre-roll.
        return cuePointPositionLong == 0;
    }

    /**
     * This method returns a List of String that represents a set of supported MIME types for both
     * the SDK and the native MediaPlayer.
     *
     * @return List of String the denotes the supported MIME types for ads
     */
    @VisibleForTesting
    protected static List<String> getSupportedMimeTypes() {
        // Create a list of all supported mime types
        final String[] mimeTypes = new String[]{VAST_DASH_MIME_TYPE,
                VAST_HLS_MIME_TYPE,
                VAST_MP4_MIME_TYPE,
                VAST_WEBM_MIME_TYPE,
                VAST_AUDIO_MP4_MIME_TYPE,
                VAST_AUDIO_MPEG_MIME_TYPE};
        // Arrays.asList gives a fixed-size view of a new array on each call. add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(mimeTypes);
    }

    /**
     * This method returns a List of String that represents a set of supported progressive MIME types for both
     * the SDK and the native MediaPlayer.
     *
     * @return List of String the denotes the supported MIME types for ads
     */
    @VisibleForTesting
    public static List<String> getSupportedProgressiveMimeTypes() {
        // Create a list of all supported progressive mime types
        final String[] mimeTypes = new String[]{VAST_MP4_MIME_TYPE,
                VAST_WEBM_MIME_TYPE,
                VAST_AUDIO_MP4_MIME_TYPE,
                VAST_AUDIO_MPEG_MIME_TYPE};
        // The same list as getSupportedMimeTypes() without the DASH and HLS streaming types.
        return Arrays.asList(mimeTypes);
    }

    /**
     * @return Current position of the ad. Returns {@code GoogleIMAVideoAdPlayer.TIME_NOT_READY}
     * if there is no ad player.
     * @deprecated use getAdPositionLong instead
     */
    @Deprecated
    public int getAdPosition() {
        // Narrowing cast. Positions above Integer.MAX_VALUE ms, about 24.8 days, wrap around.
        return (int) getAdPositionLong();
    }

    /**
     * @return Current position of the ad. Returns {@code GoogleIMAVideoAdPlayer.TIME_NOT_READY}
     * if there is no ad player.
     */
    public long getAdPositionLong() {
        long adPosition = GoogleIMAVideoAdPlayer.TIME_NOT_READY;
        if (googleIMAVideoAdPlayer != null) {
            adPosition = googleIMAVideoAdPlayer.getCurrentPositionLong();
        }
        return adPosition;
    }

    /**
     * @return Current position of the video content in milliseconds.
     */
    public long getContentPositionLong() {
        // Stays 0 until a play snapshot exists or setContentPosition() creates one.
        if (originalEvent == null) {
            return 0;
        } else {
            return originalEvent.properties.containsKey("playheadPositionLong") ? originalEvent.getLongProperty("playheadPositionLong") : originalEvent.getIntegerProperty("playheadPosition");
        }
    }

    /**
     * @param position sets current position of the video content in milliseconds.
     */
    public void setContentPosition(long position) {
        Log.d(TAG, "setContentPosition LONG:  " +
                "isPresentingAd = " + isPresentingAd +
                ", useAdRules = " + useAdRules +
                ", adsManagerState = " + adsManagerState +
                ", originalEvent = " + originalEvent);
        // Creates a bare play event when there is no snapshot, so the position has somewhere to be
        // stored.
        if (originalEvent == null) {
            originalEvent = new Event("play");
        }

        originalEvent.properties.put("playheadPositionLong", position);
        // Set on every call, including on an existing snapshot.
        originalEvent.properties.put("skipCuePoints", true);
        Log.d(TAG, "setContentPosition LONG: " + position + "," +
                " originalEvent properties: " + originalEvent.getProperties());
    }

    /**
     * API to skip the currently playing ad if necessary.
     */
    public abstract void skipCurrentAd();

    /**
     * @return Whether an ad is or not playing.
     */
    public boolean isPlayingAd() {
        return googleIMAVideoAdPlayer != null && googleIMAVideoAdPlayer.isPlaying();
    }

    /**
     * API to skip all ads.
     */
    public void skipCurrentAds() {
        // With ad rules the ads manager is kept so that later breaks can still play. The stream
        // manager is destroyed either way. The adsManager field keeps its reference; only
        // adsManagerState records the destruction.
        if (!useAdRules && adsManager != null) {
            adsManager.destroy();
            adsManagerState = AdsManagerState.DESTROYED;
        }

        if (streamManager != null) {
            streamManager.destroy();
            adsManagerState = AdsManagerState.DESTROYED;
        }
    }

    /**
     * This method forms and returns a map of properties associated with firing an ad event.
     *
     * @param adEvent The {@code AdEvent} received when trying to fire off a new ad event.
     * @return Map of Property Key/Value pairs
     */
    protected Map<String, Object> getAdEventProperties(AdEvent adEvent) {
        String adID = "Unknown Ad ID";
        String adTitle = "Unknown Ad Title";
        // An unknown adEvent might have a null ad.
        if (adEvent != null && adEvent.getAd() != null) {
            adID = adEvent.getAd().getAdId();
            adTitle = adEvent.getAd().getTitle();
        }
        Map<String, Object> requestProperties = new HashMap<>();
        requestProperties.put(AD_EVENT, adEvent);
        requestProperties.put("video", video);
        requestProperties.put("cue_points", cuePoints);
        requestProperties.put("adId", adID);
        requestProperties.put("adTitle", adTitle);
        // The index can be past the end, for example after clean() empties the list. AD_TAG_URL is
        // then absent from the map.
        if (currentAdIndex < currentAdsRequests.size()) {
            requestProperties.put(AD_TAG_URL, currentAdsRequests.get(
                    currentAdIndex).getAdTagUrl());
        }

        return requestProperties;
    }

    /**
     * When ad rules are used, decides whether the current ad break should be discarded:
     * non pre-roll breaks over live content, and breaks before the target position of a
     * seek without ads.
     *
     * @return boolean value
     */
    protected boolean shouldSkipAdBreak() {
        if (useAdRules) {
            Ad ad = null;
            if (adsManager != null) {
                ad = adsManager.getCurrentAd();
            } else if (streamManager != null) {
                ad = streamManager.getCurrentAd();
            }
            AdPodInfo adPodInfo = null;
            int currentCuePoint;
            if (ad != null) {
                adPodInfo = ad.getAdPodInfo();
            }
            if (adPodInfo == null) {
                // -1 marks a break with no pod info. On live content it is not a pre-roll, so the
                // break is discarded.
                currentCuePoint = -1;
            } else {
                // Time offset in seconds converted to ms, for example 12.5 s gives 12500. A
                // negative offset stays negative and is never discarded by the seek check below.
                currentCuePoint = (int) (adPodInfo.getTimeOffset() * 1000);
            }

            // Ignore ad breaks over live. The only valid ad break is the pre-roll
            if (isLive() && !isPreRoll(currentCuePoint)) {
                Log.v(TAG, "Discarding Ad break");
                return true;
            }

            // For example, with a target of 30000 ms a break at 10000 is discarded, while breaks
            // at 30000 or 45000 are kept.
            if (mTargetSeekWithoutAdsPosition > 0) {
                if (adPodInfo != null && adPodInfo.getPodIndex() == -1) {
                    // Generic postroll breaks are represented by value -1, allow them
                    return false;
                }

                if (currentCuePoint >= 0 && currentCuePoint < mTargetSeekWithoutAdsPosition) {
                    /*
                    Ad breaks before the target position of the seek
                    are discarded while breaks at or after it are allowed.
                     */
                    Log.v(TAG, "Discarding Ad break");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * API enabling the use of “CuePoint” ad handling logic.
     *
     * @param useAdRules boolean flag to set/unset the use of ad rules
     */
    public void useAdRules(boolean useAdRules) {
        this.useAdRules = useAdRules;
    }

    /**
     * @return Get the {@code ImaSdkSettings} used by the component.
     */
    public ImaSdkSettings getImaSdkSettings() {
        return sdkSettings;
    }

    /**
     * Subclasses should implement to respond to {@code activityPaused} and
     * {@code fragmentPaused} events within their respective plug-in component.
     */
    protected abstract void onPause();

    /**
     * Subclasses should implement to respond to {@code activityResumed} and
     * {@code fragmentResumed} events within their respective plug-in component.
     */
    protected abstract void onResume();

    /**
     * Last step performed upon IMAComponent destruction.
     */
    protected void onRelease() {
        clean();
    }

    /**
     * {@inheritDoc}
     */
    public VideoProgressUpdate getContentProgress() {
        VideoProgressUpdate progressUpdate = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        // While an ad is presented, or before a positive duration is known, IMA gets
        // VIDEO_TIME_NOT_READY.
        if (!isPresentingAd && (duration > 0)) {
            progressUpdate = new VideoProgressUpdate(playheadPosition, duration);
        }
        return progressUpdate;
    }

    /**
     * Free up anything associated with the ad player.
     */
    protected void releaseAdPlayer() {
        if (googleIMAVideoAdPlayer != null) {
            googleIMAVideoAdPlayer.release();
            googleIMAVideoAdPlayer = null;
        }
    }

    /**
     * Does all removing of listeners and null'ing of ads loader functionality.
     */
    protected void cleanAdsLoader() {
        if (adsLoader != null) {
            adsLoader.removeAdErrorListener(this);
            adsLoader.removeAdsLoadedListener(this);
        }
        // Nulled even when no loader existed.
        adsLoader = null;
    }

    /**
     * Does all destroying and null'ing of ads manager functionality including
     * state reset.
     */
    protected void destroyAdsManager() {
        if (adsManager != null) {
            adsManager.destroy();
        }
        if (streamManager != null) {
            streamManager.destroy();
        }
        adsManager = null;
        streamManager = null;
        // State becomes DESTROYED even when neither manager existed.
        adsManagerState = AdsManagerState.DESTROYED;
    }

    /**
     * Clean up component resources.
     */
    public void clean() {
        // Loader listeners are removed before the ads manager is destroyed.
        cleanAdsLoader();

        releaseAdPlayer();

        destroyAdsManager();

        // Both lists are cleared in place, so anyone holding the same list object sees it empty.
        currentAdsRequests.clear();
        if (cuePoints != null) {
            cuePoints.clear();
        }
    }

    /**
     * This method is used only to facilitate testing of
     * this class {@link BaseIMAComponent}.
     *
     * @return the adsRenderingSettings
     */
    @VisibleForTesting
    public AdsRenderingSettings getAdsRenderingSettings() {
        return adsRenderingSettings;
    }

    protected AdErrorEvent getAdErrorEvent(final AdError.AdErrorType adErrorType, final String errorCode) {
        return new AdErrorEvent() {
            @Override
            public AdError getError() {
                // The numeric code is always 0. The given errorCode string, for example
                // IMA_AD_LOAD_ERROR_CODE, is passed as the third argument.
                return new AdError(adErrorType, 0, errorCode);
            }

            // No request context is carried; always null.
            public Object getUserRequestContext() {
                return null;
            }
        };
    }

    /**
     * Enumeration of {@code AdsManager} states.
     */
    protected enum AdsManagerState {
        DESTROYED,
        LOADING,
        LOADED,
        INITIALIZED,
        STARTED
    }
}
