/*
 * Builds Brightcove ad insight records for Google IMA ads and counts how long each ad plays, is
 * visible and is audible. Callers record time points through the setters, then ask getAdPodInsight
 * or getAdInsight for a snapshot built from the player's current ad. startAdInsightTimerTasks
 * starts a one-second timer whose ticks count play seconds and emit adViewableImpression once per
 * ad, and a volume monitor measures muted time. setAdPodRequestStartTime must come before
 * setAdsPodRequestMs, and setAdLoadedTimeMs before setAdsAdStartTime. resetAdInsightValues clears
 * per-ad state between ads, under the same lock the timer tick holds.
 */
package com.brightcove.ima.analytics;

import android.util.Log;
import android.view.View;

import androidx.annotation.RestrictTo;

import com.brightcove.ima.GoogleIMAVideoAdPlayer;
import com.brightcove.player.ads.AdAsset;
import com.brightcove.player.analytics.insights.AdInsight;
import com.brightcove.player.analytics.insights.AdInsightsUtil;
import com.brightcove.player.broadcasts.VolumeChangeMonitor;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.view.BaseVideoView;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for no events, so every input arrives through the public methods below, and its only
 * output event is emitted from the timer tick.
 */
@Emits(events = {"adViewableImpression"})
@ListensFor(events = {})
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class IMAAnalytics extends AbstractComponent {

    private static final String TAG = "IMAAnalytics";
    // Indexed by getAdPodHost with the current ad's zero-based position inside its pod.
    private final List<AdsRequest> adsRequests;
    private final GoogleIMAVideoAdPlayer googleIMAVideoAdPlayer;
    private final BaseVideoView videoView;
    private final View adView;
    // A non-empty list makes the pod request mode ON_LOAD; null or empty makes it ON_DEMAND.
    private List<Float> adCuePoints;

    private long adPodRequestStartTime = 0;
    private long adsPodRequestMs = 0;
    // Wall-clock ms when the ad loaded; adsAdStartTime holds elapsed ms from this point, not a
    // clock time.
    private long adLoadedTimeMs = 0;
    private long adsAdStartTime = 0;
    // Whole seconds counted by timer ticks while content is not paused; the tick stops adding once
    // it reaches the ad's duration.
    private double adsAdPlayDuration = 0d;
    private boolean adsAdSkipped = false;
    private boolean adsAdInteraction = false;
    private boolean adViewableImpressionTriggered = false;
    // Volatile because the timer thread reads it while other threads call setContentPaused.
    private volatile boolean isContentPaused = false;
    // Counts ticks on which the ad container was shown, and they need not be consecutive; two such
    // ticks fire the impression.
    private int adViewableSeconds = 0;

    private Timer adInsightsTimer;
    // Keeps the last resolved host, which getAdPodHost returns again when the index is past the
    // end of adsRequests.
    private String adPodHost = "";
    // Refreshed by both insight getters; the private helpers read it and are only reached after it
    // is known to be non-null.
    private Ad currentAd;
    private VolumeChangeMonitor volumeChangeMonitor;

    public IMAAnalytics(EventEmitter eventEmitter,
                        GoogleIMAVideoAdPlayer googleIMAVideoAdPlayer,
                        List<AdsRequest> adsRequests,
                        BaseVideoView videoView,
                        View adView) {
        super(eventEmitter, IMAAnalytics.class);
        this.googleIMAVideoAdPlayer = googleIMAVideoAdPlayer;
        this.adsRequests = adsRequests;
        this.videoView = videoView;
        this.adView = adView;
    }

    // Returns null when the player has no current ad. adsPodRequestMs is whatever
    // setAdsPodRequestMs last stored, or 0 after a reset.
    public AdInsight getAdPodInsight(String adInsightEvent) {
        currentAd = googleIMAVideoAdPlayer.getAd();
        if (currentAd == null) {
            return null;
        }

        final AdPodInfo adPodInfo = currentAd.getAdPodInfo();
        AdInsight.Builder adInsightBuilder = new AdInsight.Builder()
                .setEventName(adInsightEvent)
                .setAdsPodIndex(getAdsPodIndex())
                .setAdsPodAdCount(adPodInfo.getTotalAds())
                .setAdsPodDuration(adPodInfo.getMaxDuration())
                .setAdsPodHost(getAdPodHost())
                .setAdPodType(getAdPodType())
                .setAdsPodRequestMs(adsPodRequestMs)
                .setAdsPodRequestMode(getAdsPodRequestMode())
                .setAdsPodTimeOffset(getAdsPodTimeOffset());

        return adInsightBuilder.build();
    }

    // Always returns an insight carrying the event name; ad fields are added only when the player
    // has a current ad. Only an ad_complete event adds the audible and play durations and the
    // skipped and interaction flags.
    public AdInsight getAdInsight(String adInsightEvent) {
        currentAd = googleIMAVideoAdPlayer.getAd();

        final AdInsight.Builder adInsightBuilder = new AdInsight.Builder()
                .setEventName(adInsightEvent);

        if (currentAd != null) {
            adInsightBuilder.setAdsPodIndex(getAdsPodIndex())
                    .setAdsAdIndex(getAdsAdIndex())
                    .setAdsAdDealId(currentAd.getDealId())
                    .setAdsAdWrapperSystems(currentAd.getAdWrapperSystems())
                    .setAdsAdSystem(currentAd.getAdSystem())
                    .setAdsAdStartMs(adsAdStartTime)
                    .setAdsAdAdvertiser(currentAd.getAdvertiserName())
                    .setAdsAdContentType(currentAd.getContentType())
                    .setAdsAdIsci(currentAd.getCreativeAdId())
                    .setAdsAdCreativeId(currentAd.getCreativeId())
                    .setAdsAdDuration(currentAd.getDuration())
                    .setAdsAdTitle(currentAd.getTitle())
                    .setAdsAdMediaUrlDomain(getAdsAdMediaUrl());

            if (adInsightEvent.equals("ad_complete")) {
                final double audibleDuration = getAudibleDuration();
                if (audibleDuration >= 0) {
                    adInsightBuilder.setAdsAdAudibleDuration(audibleDuration);
                }

                if (adsAdPlayDuration >= 0) {
                    adInsightBuilder.setAdsAdPlayDuration(adsAdPlayDuration);
                }

                adInsightBuilder.setAdsAdSkipped(adsAdSkipped);
                adInsightBuilder.setAdsAdInteraction(adsAdInteraction);
            }

            if (currentAd.isSkippable()) {
                // The cast drops the fraction of the skip offset, so 5.7 becomes 5.
                adInsightBuilder.setAdsAdSkipTimeOffset((long) (currentAd.getSkipTimeOffset()));
            }

        }
        return adInsightBuilder.build();
    }

    // Keeps only the host of the media URL; returns null when there is no media info or the URL
    // cannot be parsed.
    private String getAdsAdMediaUrl() {
        try {
            final AdMediaInfo adMediaInfo = googleIMAVideoAdPlayer.getCurrentAdMediaInfo();
            return adMediaInfo == null ? null : new URL(adMediaInfo.getUrl()).getHost();
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error getting ad media URL", e);
            return null;
        }
    }

    // IMA ad positions start at 1, so the first ad in a pod gives index 0.
    private int getAdsAdIndex() {
        return currentAd.getAdPodInfo().getAdPosition() - 1;
    }

    // Any type other than preroll or postroll is reported as MID.
    private AdInsight.AdPodType getAdPodType() {
        AdAsset.AdType adType = getCurrentAdType();
        if (adType == AdAsset.AdType.PREROLL) {
            return AdInsight.AdPodType.PRE;
        } else if (adType == AdAsset.AdType.POSTROLL) {
            return AdInsight.AdPodType.POST;
        } else {
            return AdInsight.AdPodType.MID;
        }
    }

    // A postroll pod is always reported as index -1, whatever pod index IMA gives.
    private int getAdsPodIndex() {
        final AdPodInfo adPodInfo = currentAd.getAdPodInfo();
        final AdAsset.AdType adType = googleIMAVideoAdPlayer.getAdType(adPodInfo);
        if (AdAsset.AdType.POSTROLL == adType) {
            return -1;
        } else {
            return adPodInfo.getPodIndex();
        }
    }

    private AdAsset.AdType getCurrentAdType() {
        return googleIMAVideoAdPlayer.getAdType(currentAd.getAdPodInfo());
    }

    private AdInsight.AdsPodRequestMode getAdsPodRequestMode() {
        if (adCuePoints != null && adCuePoints.size() > 0) {
            return AdInsight.AdsPodRequestMode.ON_LOAD;
        } else {
            return AdInsight.AdsPodRequestMode.ON_DEMAND;
        }
    }

    // The ad at position 2 gives index 1, so the host comes from the second ads request when it
    // exists. A malformed ad tag URL returns null.
    private String getAdPodHost() {
        try {
            final int currentAdsIndex = getAdsAdIndex();
            if (currentAdsIndex < adsRequests.size()) {
                final URL adTagUrl = new URL(adsRequests.get(currentAdsIndex).getAdTagUrl());
                adPodHost = adTagUrl.getHost();
            }
            return adPodHost;
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error getting ad pod host URL", e);
        }
        return null;
    }

    // Converts the pod offset from seconds to ms, so a midroll at 30.5 s gives 30500, and a
    // preroll gives 0.
    private long getAdsPodTimeOffset() {

        final double adPodTimeOffset = currentAd.getAdPodInfo().getTimeOffset();

        if (adPodTimeOffset == GoogleIMAVideoAdPlayer.IMA_PREROLL_POSITION) {
            return 0;
        } else if (adPodTimeOffset == GoogleIMAVideoAdPlayer.IMA_POSTROLL_POSITION) {
            // A postroll has no offset of its own, so the content duration in ms stands in for it.
            return videoView.getDurationLong();
        } else {
            return (long) (adPodTimeOffset * 1000);
        }

    }

    // Created lazily from adView's context, so adView must be set before any monitoring or
    // audible-duration call.
    private VolumeChangeMonitor getVolumeChangeMonitor() {
        if (volumeChangeMonitor == null) {
            volumeChangeMonitor = new VolumeChangeMonitor(adView.getContext());
        }
        return volumeChangeMonitor;
    }

    // Converts play seconds to ms, subtracts muted ms and divides back to whole seconds with
    // integer division, floored at 0. For example, 15 played seconds with 4500 ms muted gives
    // (15000 - 4500) / 1000 = 10.
    private double getAudibleDuration() {
        long wholeDurationMS = (long) adsAdPlayDuration * 1000;
        long volumeZeroMS = getVolumeChangeMonitor().getVolumeZeroDuration();
        long duration = (wholeDurationMS - volumeZeroMS) / 1000;
        if (duration >= 0) {
            return duration;
        }
        return 0;
    }

    //Time Tracking Methods

    public void setAdCuePoints(List<Float> adCuePoints) {
        this.adCuePoints = adCuePoints;
    }

    public void setAdPodRequestStartTime() {
        adPodRequestStartTime = System.currentTimeMillis();
    }

    // Needs setAdPodRequestStartTime first; with the start time still 0, the result would be the
    // whole current epoch time.
    public void setAdsPodRequestMs() {
        adsPodRequestMs = System.currentTimeMillis() - adPodRequestStartTime;
    }

    public void setAdLoadedTimeMs() {
        adLoadedTimeMs = System.currentTimeMillis();
    }

    // Needs setAdLoadedTimeMs first; a reset sets adLoadedTimeMs back to 0. Loaded at 10000 and
    // started at 10350 gives 350.
    public void setAdsAdStartTime() {
        adsAdStartTime = System.currentTimeMillis() - adLoadedTimeMs;
    }

    // Pausing also stops the volume monitor, so muted time while the ad is paused is not counted,
    // and the timer ticks skip their counting while paused.
    public void setContentPaused(boolean contentPaused) {
        isContentPaused = contentPaused;
        if (isContentPaused) {
            stopMonitoring();
        } else {
            startMonitoring();
        }
    }

    public void setAdsAdSkipped() {
        adsAdSkipped = true;
    }

    public void setAdsAdInteraction() {
        adsAdInteraction = true;
    }

    // Each call makes a new Timer that ticks at once and then every 1000 ms on its own background
    // thread; finishAdInsightsTimerTasks is what stops it.
    public void startAdInsightTimerTasks() {
        //start timer tasks for ad insights
        setContentPaused(false);
        getVolumeChangeMonitor().startMonitoring();
        adInsightsTimer = new Timer();
        adInsightsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Holds the lock that resetAdInsightValues takes, so a reset is not lost mid-tick.
                synchronized (IMAAnalytics.this) {
                    if (!isContentPaused) {
                        emitAdViewableImpressionIfNeeded();
                        // With a 10-second ad the count stops at 10.0, so play duration cannot
                        // exceed the ad's duration.
                        if (adsAdPlayDuration < currentAd.getDuration()) {
                            adsAdPlayDuration = adsAdPlayDuration + 1.0d;
                        }
                    }
                }
            }
        }, 0, 1000);
    }


    // Cancel stops further ticks and purge drops the cancelled task; the counted values stay until
    // resetAdInsightValues.
    public void finishAdInsightsTimerTasks() {
        getVolumeChangeMonitor().stopMonitoring();
        if (adInsightsTimer != null) {
            adInsightsTimer.cancel();
            adInsightsTimer.purge();
        }
    }

    // Called from the timer tick under the instance lock. Once the impression is emitted with the
    // current video and an ad_viewable_impression insight, the flag blocks further emits until a
    // reset.
    private void emitAdViewableImpressionIfNeeded() {
        if (!adViewableImpressionTriggered) {
            if (adView != null) {
                if (AdInsightsUtil.isAdDisplayContainerShown(adView)) {
                    adViewableSeconds++;
                }
                if (adViewableSeconds >= 2) {
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("video", videoView.getCurrentVideo());
                    properties.put("adInsights", getAdInsight("ad_viewable_impression"));
                    getEventEmitter().emit("adViewableImpression", properties);
                    adViewableImpressionTriggered = true;
                }
            } else {
                Log.e(TAG, "emitAdViewableImpressionIfNeeded: AdView is null");
            }
        }
    }

    // Synchronized with the timer tick so a reset cannot interleave with an increment. Calling
    // setContentPaused(false) also restarts volume monitoring. It leaves the pod request start
    // time, the cached host, the cue points and any running timer as they are.
    public synchronized void resetAdInsightValues() {
        setContentPaused(false);
        adViewableImpressionTriggered = false;
        adsAdInteraction = false;
        adsAdSkipped = false;
        adsAdPlayDuration = 0d;
        adViewableSeconds = 0;

        adsAdStartTime = 0;
        adLoadedTimeMs = 0;
        adsPodRequestMs = 0;
    }

    private void startMonitoring() {
        final VolumeChangeMonitor volumeChangeMonitor = getVolumeChangeMonitor();
        if (volumeChangeMonitor != null) {
            volumeChangeMonitor.startMonitoring();
        }
    }

    private void stopMonitoring() {
        final VolumeChangeMonitor volumeChangeMonitor = getVolumeChangeMonitor();
        if (volumeChangeMonitor != null) {
            volumeChangeMonitor.stopMonitoring();
        }
    }

}
