/*
 * Connects a host video view's player events to IMA ad loading and playback. A cue point, or with
 * ad rules the first play of a video, makes requestAds emit adsRequestForVideo with the shared
 * request list for the app to fill. Targeting values are then merged into each tag, and
 * requestCurrentAds sends one request at a time through a loader built on first use. The loaded
 * manager is re-emitted and started by this component's own listener, and onAdEvent turns SDK
 * events into host events. ALL_ADS_COMPLETED moves on to the next request, and the last request's
 * CONTENT_RESUME_REQUESTED replays the stored play to resume the content.
 */
package com.brightcove.ima;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brightcove.ima.analytics.IMAAnalytics;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.CuePoint;
import com.brightcove.player.view.BaseVideoView;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays IMA ads alongside the content of a {@link BaseVideoView}. At each cue point the app is
 * asked, through {@code adsRequestForVideo}, for the ads requests of the break; with ad rules the
 * ads are requested once, on the first {@code play} of a video. The content is interrupted while
 * the ads play, and resumed at its position afterwards.
 */
public class GoogleIMAComponent extends BaseIMAComponent {
    /**
     * Created together with the ads loader, so it stays null until ads are first requested; clean
     * checks for that, but the ad callbacks expect a request to have been made.
     */
    @Nullable
    private IMAAnalytics imaAnalytics;

    /**
     * Whether the ads of the current video were requested on its first play (ad rules only).
     */
    private boolean adRulesRequested;

    public GoogleIMAComponent(@NonNull BaseVideoView baseVideoView, @NonNull EventEmitter eventEmitter) {
        // baseVideoView is assigned before the display container factory, which is built from it.
        super(eventEmitter);
        this.baseVideoView = baseVideoView;
        sdkSettings = sdkFactory.createImaSdkSettings();
        adsRenderingSettings = sdkFactory.createAdsRenderingSettings();
        // Limits the media the SDK may pick to the types this component lists; the tests compare
        // the two.
        adsRenderingSettings.setMimeTypes(getSupportedMimeTypes());
        adDisplayContainerFactory = new DefaultAdDisplayContainerFactory(baseVideoView);
        // Without ad rules, each cue point starts a new request round that replaces the previous
        // break's requests.
        addListener("cuePoint", event -> {
            if (!useAdRules) {
                requestAds(event);
            }
        });
        addListener("play", event -> {
            // Plays that arrive during an ad are ignored, so originalEvent keeps the play from
            // before the break.
            if (isPresentingAd) {
                return;
            }
            originalEvent = event;
            // With ad rules the ads are requested only once per video; willChangeVideo clears the
            // flag.
            if (useAdRules && !adRulesRequested) {
                adRulesRequested = true;
                requestAds(event);
            }
        });
        addListener("completed", event -> {
            // Resumes are suppressed once the video has completed. The player and loader are also
            // told, and the tests show a cue point after this producing a POST pod.
            videoHasCompleted = true;
            if (googleIMAVideoAdPlayer != null) {
                googleIMAVideoAdPlayer.onContentComplete();
            }
            if (adsLoader != null) {
                adsLoader.contentComplete();
            }
        });
        addListener("willChangeVideo", event -> {
            // Cleans up, then resets the per-video state, so the next video's first play can
            // request ad rules again.
            clean();
            isPresentingAd = false;
            videoHasCompleted = false;
            adRulesRequested = false;
            originalEvent = null;
        });
        addListener("showMediaControls", event -> {
            if (isPresentingAd) {
                // While an ad plays, seek controls are hidden again whenever media controls
                // appear.
                getEventEmitter().emit("hideSeekControls");
            }
        });
        // The component handles its own ADS_MANAGER_LOADED emit. The manager is initialised with
        // the mime-restricted rendering settings before it is started.
        addListener(GoogleIMAEventType.ADS_MANAGER_LOADED, event -> {
            AdsManager manager = (AdsManager) event.properties.get(ADS_MANAGER);
            manager.init(adsRenderingSettings);
            adsManagerState = AdsManagerState.INITIALIZED;
            manager.start();
        });
        addListener(GoogleIMAEventType.DID_FAIL_TO_PLAY_AD, event -> {
            // Without an errorCode the load error code is used; the tests see 402 when it is given
            // and 1009 when it is missing, as the error message.
            Object errorCode = event.properties.get(IMA_ERROR_CODE_KEY);
            onAdError(getAdErrorEvent(AdError.AdErrorType.PLAY,
                    errorCode == null ? IMA_AD_LOAD_ERROR_CODE : errorCode.toString()));
        });
    }

    /**
     * Asks the app for the ads requests of the video and requests the first of them.
     */
    @SuppressWarnings("unchecked")
    private void requestAds(Event event) {
        // cuePoints is null for events that carry no cue_points, such as the play that triggers ad
        // rules.
        video = baseVideoView.getCurrentVideo();
        cuePoints = (ArrayList<CuePoint>) event.properties.get("cue_points");
        // Clearing the list and the index together restarts the round; the app's listener refills
        // this same list object during the emit below.
        currentAdsRequests.clear();
        currentAdIndex = 0;
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", video);
        properties.put("cue_points", cuePoints);
        properties.put(ADS_REQUESTS, currentAdsRequests);
        getEventEmitter().emit(GoogleIMAEventType.ADS_REQUEST_FOR_VIDEO, properties);
        if (currentAdsRequests.isEmpty()) {
            Log.v(TAG, "No ads requests for this video");
            return;
        }
        // For example, targeting a=1, b=2 turns ?sz=1 into ?sz=1&cust_params=a%3D1%26b%3D2.
        adRequestUpdater.updateCurrentAdRequestUrls(currentAdsRequests, adTargetingValues);
        for (AdsRequest adsRequest : currentAdsRequests) {
            adsRequest.setContentProgressProvider(this);
        }
        requestCurrentAds();
    }

    private void requestCurrentAds() {
        // The player, container, loader and analytics are built once and reused for later breaks;
        // the analytics keep this same request list.
        if (adsLoader == null) {
            GoogleIMAVideoAdPlayer player = GoogleIMAVideoAdPlayer.create(baseVideoView,
                    adDisplayContainerFactory.getViewContainer(), null);
            googleIMAVideoAdPlayer = player;
            adDisplayContainer = adDisplayContainerFactory.createAdDisplayContainer(googleIMAVideoAdPlayer);
            adsLoader = sdkFactory.createAdsLoader(baseVideoView.getContext(), sdkSettings, adDisplayContainer);
            adsLoader.addAdErrorListener(this);
            adsLoader.addAdsLoadedListener(this);
            imaAnalytics = new IMAAnalytics(getEventEmitter(), player, currentAdsRequests, baseVideoView,
                    adDisplayContainerFactory.getViewContainer());
        }
        imaAnalytics.setAdPodRequestStartTime();
        adsManagerState = AdsManagerState.LOADING;
        // Only the request at currentAdIndex is sent; the others wait for ALL_ADS_COMPLETED.
        adsLoader.requestAds(currentAdsRequests.get(currentAdIndex));
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        adsManager = adsManagerLoadedEvent.getAdsManager();
        // The component receives the manager's errors and events before announcing it, so none are
        // missed once the listener starts it.
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        adsManagerState = AdsManagerState.LOADED;
        imaAnalytics.setAdsPodRequestMs();
        imaAnalytics.setAdCuePoints(adsManager.getAdCuePoints());
        Map<String, Object> properties = new HashMap<>();
        properties.put(ADS_MANAGER, adsManager);
        getEventEmitter().emit(GoogleIMAEventType.ADS_MANAGER_LOADED, properties);
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.e(TAG, "Ad error: " + adErrorEvent.getError());
        // Read before any state change. Content resumes only if an ad was presenting; a load error
        // before the break began leaves the content as it was.
        boolean adWasPlaying = isPresentingAd;
        Map<String, Object> properties = getAdEventProperties(null);
        properties.put("error", adErrorEvent.getError());
        properties.put(AD_WAS_PLAYING, adWasPlaying);
        // The tests see -1 here when no ad has a position.
        properties.put(AD_PLAYHEAD_POSITION, getAdPositionLong());
        getEventEmitter().emit("adError", properties);
        if (adWasPlaying) {
            isPresentingAd = false;
            resumeContent();
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        EventEmitter eventEmitter = getEventEmitter();
        // The cast holds because requestCurrentAds always creates a GoogleIMAVideoAdPlayer.
        GoogleIMAVideoAdPlayer player = (GoogleIMAVideoAdPlayer) googleIMAVideoAdPlayer;
        Map<String, Object> properties = getAdEventProperties(adEvent);
        switch (adEvent.getType()) {
            case LOADED:
                player.setAd(adEvent.getAd());
                // The SDK gives seconds and the player takes milliseconds, so 15.5 becomes 15500.
                player.onDurationChanged((long) (adEvent.getAd().getDuration() * 1000));
                imaAnalytics.setAdLoadedTimeMs();
                break;
            case CONTENT_PAUSE_REQUESTED:
                if (shouldSkipAdBreak()) {
                    // A discarded break emits nothing and leaves isPresentingAd false.
                    adsManager.discardAdBreak();
                    break;
                }
                isPresentingAd = true;
                adsManagerState = AdsManagerState.STARTED;
                // Records where the content stopped, for the resume.
                setContentPosition(playheadPosition);
                eventEmitter.emit("willInterruptContent", properties);
                properties.put("adInsights", imaAnalytics.getAdPodInsight("ad_pod_start"));
                eventEmitter.emit("adBreakStarted", properties);
                eventEmitter.emit("hideSeekControls");
                break;
            case STARTED:
                imaAnalytics.setAdsAdStartTime();
                properties.put("adInsights", imaAnalytics.getAdInsight("ad_start"));
                eventEmitter.emit("adStarted", properties);
                imaAnalytics.startAdInsightTimerTasks();
                break;
            case AD_PROGRESS:
                eventEmitter.emit("adProgress", properties);
                break;
            case PAUSED:
                imaAnalytics.setContentPaused(true);
                eventEmitter.emit("adPaused", properties);
                break;
            case RESUMED:
                imaAnalytics.setContentPaused(false);
                eventEmitter.emit("adResumed", properties);
                break;
            case CLICKED:
            case TAPPED:
                imaAnalytics.setAdsAdInteraction();
                break;
            case SKIPPED:
                // Deliberate fall-through: a skipped ad also gets the completion events and the
                // insight reset.
                imaAnalytics.setAdsAdSkipped();
                // A skipped ad is also completed.
            case COMPLETED:
                properties.put("adInsights", imaAnalytics.getAdInsight("ad_complete"));
                eventEmitter.emit("adCompleted", properties);
                imaAnalytics.finishAdInsightsTimerTasks();
                imaAnalytics.resetAdInsightValues();
                break;
            case CONTENT_RESUME_REQUESTED:
                endBreak(properties);
                // The index has not moved yet, because ALL_ADS_COMPLETED follows. With two
                // requests, index 0 gives 1 < 2, so the content stays paused while the second
                // request loads; index 1 gives 2 >= 2, so the content resumes.
                if (currentAdIndex + 1 >= currentAdsRequests.size()) {
                    resumeContent();
                }
                break;
            case ALL_ADS_COMPLETED:
                destroyAdsManager();
                // After the last request the index ends equal to the list size; with two requests
                // it is 2.
                currentAdIndex++;
                if (currentAdIndex < currentAdsRequests.size()) {
                    requestCurrentAds();
                }
                break;
            default:
                break;
        }
    }

    private void endBreak(Map<String, Object> properties) {
        isPresentingAd = false;
        getEventEmitter().emit("adBreakCompleted", properties);
        getEventEmitter().emit("showSeekControls");
    }

    /**
     * Plays the content again from the position held when the ads interrupted it, unless it has
     * completed.
     */
    private void resumeContent() {
        // After a completed video, for example after a post-roll, the break ends without replaying
        // play.
        if (videoHasCompleted) {
            return;
        }
        getEventEmitter().emit("willResumeContent");
        // Replays the properties of the last play seen outside an ad; the tests see the break's
        // position and skipCuePoints there.
        getEventEmitter().emit("play", originalEvent.properties);
    }

    @Override
    public void skipCurrentAd() {
        // This does nothing before a manager has loaded.
        if (adsManager != null) {
            adsManager.skip();
        }
    }

    /**
     * Without ad rules, skipping the ads during a break ends the break and resumes the content, as
     * after its last ad; the remaining ads requests of the break are not played.
     */
    @Override
    public void skipCurrentAds() {
        // Computed before the base call, so it reflects the state at the time of the call. With ad
        // rules the break is left to the SDK, and the tests show it playing on to its end.
        boolean endsBreak = !useAdRules && isPresentingAd && adsManager != null;
        super.skipCurrentAds();
        if (endsBreak) {
            imaAnalytics.finishAdInsightsTimerTasks();
            endBreak(getAdEventProperties(null));
            resumeContent();
        }
    }

    @Override
    protected void onPause() {
        // The manager is paused only while an ad is presenting; onResume resumes it only after a
        // pause from here.
        lifecyclePaused = true;
        if (isPresentingAd && adsManager != null) {
            adsManager.pause();
        }
    }

    @Override
    protected void onResume() {
        if (lifecyclePaused && isPresentingAd && adsManager != null) {
            adsManager.resume();
        }
        lifecyclePaused = false;
    }

    @Override
    public void clean() {
        // imaAnalytics is still null if no ads were ever requested.
        if (imaAnalytics != null) {
            imaAnalytics.finishAdInsightsTimerTasks();
        }
        super.clean();
    }
}
