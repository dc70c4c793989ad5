package com.brightcove.ima;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.annotation.RestrictTo;
import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DefaultRenderersFactory;

import com.brightcove.player.ads.AdAsset;
import com.brightcove.player.ads.AdPlayer;
import com.brightcove.player.ads.ExoAdPlayer;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.util.Objects;
import com.brightcove.player.view.BaseVideoView;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the playback events passed in through the AdsLoader.
 * It also serves as the player for the Google IMA SDK Ad playback. It will handle all appropriate
 * start, stop, seek, and callback methods necessary for proper plugin operation.
 *
 */
@OptIn(markerClass = UnstableApi.class)
public class GoogleIMAVideoAdPlayer implements BaseAdVideoPlayer, VideoAdPlayer, AdPlayer.Listener<AdAsset> {

    private static final String TAG = GoogleIMAVideoAdPlayer.class.getSimpleName();
    public static final double IMA_PREROLL_POSITION  = 0.0;
    public static final double IMA_POSTROLL_POSITION = -1.0;

    static long TIME_NOT_READY = -1;

    @Nullable
    private Context mAppContext;

    @NonNull
    private final List<VideoAdPlayerCallback> mVideoAdPlayerCallbacks;

    @NonNull
    private ExoAdPlayer mExoAdPlayer;

    @Nullable
    private Ad mImaAd;

    /**
     * Stays at TIME_NOT_READY (-1) until the first onAdProgress event arrives.
     */
    private long mAdPosition = TIME_NOT_READY;

    /**
     * Stays at TIME_NOT_READY (-1) until onDurationChanged is called, which is the only place it
     * is set.
     */
    private long mDuration = TIME_NOT_READY;

    private boolean mIsAdPlaying;

    private final AdMediaInfo EMPTY_AD_MEDIA_INFO = new AdMediaInfo("");
    @Nullable
    private AdMediaInfo adMediaInfo;

    @NonNull
    @OptIn(markerClass = UnstableApi.class)
    static GoogleIMAVideoAdPlayer create(@NonNull BaseVideoView baseVideoView,
                                         @NonNull ViewGroup adViewGroup,
                                         @Nullable DefaultRenderersFactory renderersFactory) {

        // Fails fast on a null ad container before any player is created.
        Objects.requireNonNull(adViewGroup, "ViewGroup cannot be null");
        AdPlayer.AdPlayerSettings adPlayerSettings = new AdPlayer.AdPlayerSettings.Builder()
                .handleAdEvents(false)// handleAdEvents(false) will prevent the ExoPlayerAdComponent from reporting *all* its analytics. (Instead, we only report VIDEO_AD_* analytics via our AdAsset events)
                .showPlayPauseButton(false)// Set playPauseButton to false so the ExoPlayerAdComponent does not display a play pause button
                .setRenderersFactory(renderersFactory)
                .build();
        return new GoogleIMAVideoAdPlayer(baseVideoView.getContext(),
                ExoAdPlayer.create(adViewGroup,
                baseVideoView.getEventEmitter(), adPlayerSettings));
    }

    GoogleIMAVideoAdPlayer(@NonNull Context context, @NonNull ExoAdPlayer adAssetAdPlayer) {
        // Holds the application context rather than the view's context. release() clears it, after
        // which getVolume() returns 0.
        mAppContext = Objects.requireNonNull(context.getApplicationContext(), "Context cannot be null");
        mExoAdPlayer = Objects.requireNonNull(adAssetAdPlayer, "AdPlayer cannot be null");
        // Registers this object so ExoAdPlayer's AdAsset events are translated into IMA
        // VideoAdPlayerCallback calls.
        mExoAdPlayer.addListener(this);  // pass this GoogleIMAVideoAdPlayer's AdAsset events to this GoogleIMAVideoAdPlayer's AdAsset events handlers
        mVideoAdPlayerCallbacks = new ArrayList<>();
    }

    // Additional lifecycle methods and helpers related to the additional components of the
    // GoogleIMAVideoAdPlayer. These methods are not part of the VideoAdPlayer interface and only
    // internal to ultimately co-ordinate information to the googleAdsLoader.

    /**
     * Allows setting of the IMA SDK ad to retrieve information of the ad, such as skippable offsets,
     * etc. These values are necessary for accurately displaying the UI in a responsive manner.
     *
     * @param imaAd {@link Ad}
     */
    public void setAd(@Nullable Ad imaAd) {
        mImaAd = imaAd;
    }

    /**
     * Retrieves the current IMA Ad stored in the GoogleIMAVideoAdPlayer class.
     *
     * @return {@link Ad}
     */
    @Nullable
    public Ad getAd() {
        return mImaAd;
    }

    // BaseAdVideoPlayer methods...
    @Deprecated
    public int getCurrentPosition() {
        // Truncating cast. Positions above Integer.MAX_VALUE milliseconds wrap around, so prefer
        // getCurrentPositionLong().
        return (int) mAdPosition;
    }

    @Override
    public long getCurrentPositionLong() {
        return mAdPosition;
    }

    @Deprecated
    public void start() {
        // Falls back to an empty AdMediaInfo when nothing has been loaded yet. playAd ignores its
        // argument anyway.
        playAd(adMediaInfo == null ? EMPTY_AD_MEDIA_INFO : adMediaInfo);
    }

    @Deprecated
    public void pause() {
        pauseAd(adMediaInfo == null ? EMPTY_AD_MEDIA_INFO : adMediaInfo);
    }

    @Override
    public boolean isPlaying() {
        return mIsAdPlaying;
    }

    public void seekTo(long position) {
        mExoAdPlayer.seekTo(position);
    }

    @Override
    public void release() {
        mAppContext = null;
        adMediaInfo = null;
        // Clears the callbacks before releasing the player, so no IMA callback fires during or
        // after release.
        mVideoAdPlayerCallbacks.clear();
        mExoAdPlayer.release();
    }

    // VideoAdPlayer methods...
    @Deprecated
    public void playAd() {
        mExoAdPlayer.playAd();
    }

    @Deprecated
    public void loadAd(String mediaUrl) {
        loadAd(new AdMediaInfo(mediaUrl), null);
    }

    @Deprecated
    public void stopAd() {
        stopAd(adMediaInfo == null ? EMPTY_AD_MEDIA_INFO : adMediaInfo);
    }

    @Deprecated
    public void pauseAd() {
        pauseAd(adMediaInfo == null ? EMPTY_AD_MEDIA_INFO : adMediaInfo);
    }

    @Deprecated
    public void resumeAd() {
        playAd(adMediaInfo == null ? EMPTY_AD_MEDIA_INFO : adMediaInfo);
    }

    public void loadAd(AdMediaInfo adMediaInfo, @Nullable AdPodInfo adPodInfo) {
        this.adMediaInfo = adMediaInfo;
        String adMediaUrl = adMediaInfo.getUrl();
        //IMA AdMediaInfo has no title, deliveryType, adDuration
        if (mImaAd != null) {
            // An AdAsset is built and loaded only when setAd() has been called first. Without an
            // IMA Ad, this method records the media info but the ExoAdPlayer loads nothing.
            AdAsset adAsset = new AdAsset(
                    mImaAd.getAdId(), //adId
                    mImaAd.getTitle(), //title
                    adMediaUrl, //url
                    getDeliveryType(Uri.parse(adMediaUrl)),//deliveryType
                    getAdType(mImaAd.getAdPodInfo()), //adType
                    mImaAd.isSkippable(), //skippable
                    (long) mImaAd.getSkipTimeOffset(), //skipTimeOffset
                    mImaAd.getAdPodInfo().getAdPosition(),//adIndexInPod
                    mImaAd.getAdPodInfo().getTotalAds()//podCount
            );
            mExoAdPlayer.loadAd(adAsset);
        }
    }

    /**
     * The AdMediaInfo argument is ignored. This acts on whatever ad the ExoAdPlayer currently
     * holds, and so do pauseAd and stopAd.
     */
    public void playAd(AdMediaInfo adMediaInfo) {
        mExoAdPlayer.playAd();
    }

    public void pauseAd(AdMediaInfo adMediaInfo) {
        mExoAdPlayer.pauseAd();
    }

    public void skipAd() {
        mExoAdPlayer.skipAd();
    }

    public void stopAd(AdMediaInfo adMediaInfo) {
        mIsAdPlaying = false;
        mExoAdPlayer.stop();

    }

    public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
        mVideoAdPlayerCallbacks.add(videoAdPlayerCallback);
    }

    public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
        mVideoAdPlayerCallbacks.remove(videoAdPlayerCallback);
    }

    /**
     * Before any progress or duration events, this reports -1 for both position and duration.
     */
    public VideoProgressUpdate getAdProgress() {
        return new VideoProgressUpdate(
                mAdPosition,     /* VideoPosition */
                mDuration);      /* VideoDuration */
    }

    public int getVolume() {
        if (mAppContext != null) {
            AudioManager audioManager = (AudioManager) mAppContext
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                double currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                double maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Converts the music stream volume to a 0–100 percentage, truncated. For example,
                // 7 of 15 gives 46. The guard returns 0 instead of dividing by a zero maximum.
                return maxVolume <= 0 ? 0 : (int) ((currentVolume / maxVolume) * 100.0);
            }
        }
        return 0;
    }

    // AdPlayer.Listener<AdAsset> implementation
    @Override
    public void onAdProgress(long position, @NonNull AdAsset ad) {
        // The position is stored before the callbacks run, so getAdProgress() reflects this
        // update. adMediaInfo may still be null here if no ad was loaded.
        mAdPosition = position;
        for (VideoAdPlayerCallback callback : mVideoAdPlayerCallbacks) {
            callback.onAdProgress(adMediaInfo, getAdProgress());
        }
    }

    /**
     * This is the only writer of mDuration. It is not part of AdPlayer.Listener, so it must be
     * called explicitly.
     */
    public void onDurationChanged(long duration) {
        mDuration = duration;
    }

    @Override
    public void onAdStarted(@NonNull AdAsset ad) {
        // The playing flag is set before the callbacks run, so isPlaying() already returns true
        // inside onPlay.
        mIsAdPlaying = true;
        for (VideoAdPlayerCallback callback : mVideoAdPlayerCallbacks) {
            callback.onPlay(getCurrentAdMediaInfoOrCreateFromAdAsset(ad));
        }
    }

    @Override
    public void onAdCompleted(@NonNull AdAsset ad) {
        // Completion, pause, skip, error and content completion all clear the playing flag before
        // notifying callbacks.
        mIsAdPlaying = false;
        for (VideoAdPlayerCallback callback : mVideoAdPlayerCallbacks) {
            callback.onEnded(getCurrentAdMediaInfoOrCreateFromAdAsset(ad));
        }
    }

    @Override
    public void onAdPaused(@NonNull AdAsset ad) {
        mIsAdPlaying = false;
        for (VideoAdPlayerCallback callback : mVideoAdPlayerCallbacks) {
            callback.onPause(getCurrentAdMediaInfoOrCreateFromAdAsset(ad));
        }
    }

    @Override
    public void onAdResumed(@NonNull AdAsset ad) {
        mIsAdPlaying = true;
        for (VideoAdPlayerCallback callback : mVideoAdPlayerCallbacks) {
            callback.onResume(getCurrentAdMediaInfoOrCreateFromAdAsset(ad));
        }
    }

    @Override
    public void onAdSkipped(@NonNull AdAsset ad) {
        mIsAdPlaying = false;
        // A skip stops the ExoAdPlayer first, then reports onEnded to IMA, because IMA has no
        // separate skip callback here.
        stopAd(getCurrentAdMediaInfoOrCreateFromAdAsset(ad));
        for (VideoAdPlayerCallback callback : mVideoAdPlayerCallbacks) {
            // Skip ad = Content finished playing
            callback.onEnded(getCurrentAdMediaInfoOrCreateFromAdAsset(ad));
        }
    }

    @Override
    public void onError(@NonNull AdAsset ad, @NonNull Exception error) {
        mIsAdPlaying = false;
        for (VideoAdPlayerCallback callback : mVideoAdPlayerCallbacks) {
            callback.onError(getCurrentAdMediaInfoOrCreateFromAdAsset(ad));
        }
    }

    // Ads look for AdsLoader callback to change playback state. This allows the actual content to
    // continue such as Post Rolls.
    @Override
    public void onContentComplete() {
        mIsAdPlaying = false;
        for (VideoAdPlayerCallback callback : mVideoAdPlayerCallbacks) {
            callback.onContentComplete();
        }
    }

    /**
     * Convenience method for determining ad type based on {@link AdPodInfo#getTimeOffset()}.
     *
     * @return {@link AdAsset.AdType}
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public AdAsset.AdType getAdType(@Nullable AdPodInfo podInfo) {
        // Defaults to UNKNOWN when no pod info is available.
        AdAsset.AdType adType = AdAsset.AdType.UNKNOWN;
        if (podInfo != null) {
            double timeOffset = podInfo.getTimeOffset();
            // Exact double comparison against the IMA offsets: 0.0 is a preroll, -1.0 is a
            // postroll, and any other offset is a midroll. A null pod info stays UNKNOWN.
            if (timeOffset == IMA_PREROLL_POSITION) {
                adType = AdAsset.AdType.PREROLL;
            } else if (timeOffset == IMA_POSTROLL_POSITION) {
                adType = AdAsset.AdType.POSTROLL;
            } else {
                adType = AdAsset.AdType.MIDROLL;
            }
        }
        return adType;
    }

    private DeliveryType getDeliveryType(Uri adMediaUri) {
        int inferredContentType = Util.inferContentType(adMediaUri);
        switch (inferredContentType) {
            case C.CONTENT_TYPE_DASH:
                return DeliveryType.DASH;

            case C.CONTENT_TYPE_HLS:
                return DeliveryType.HLS;

            // Any URL that is neither DASH, HLS nor SmoothStreaming is treated as progressive MP4.
            case C.CONTENT_TYPE_OTHER:
                return DeliveryType.MP4;

            // SmoothStreaming and any unrecognised content type both map to UNKNOWN.
            case C.CONTENT_TYPE_SS:
            default:
                return DeliveryType.UNKNOWN;

        }
    }

    @Nullable
    public AdMediaInfo getCurrentAdMediaInfo() {
        return adMediaInfo;
    }

    private AdMediaInfo getCurrentAdMediaInfoOrCreateFromAdAsset(@NonNull AdAsset ad) {
        // Return either the current adMediaInfo or create one from the AdAsset event URL
        java.util.Objects.requireNonNull(ad);
        // Reuses the stored AdMediaInfo only when its URL matches the event's URL. Otherwise a new
        // AdMediaInfo is built from the event URL on every call, so two callbacks for the same
        // event can receive different instances.
        return adMediaInfo != null && adMediaInfo.getUrl().equals(ad.getUrl()) ?
              adMediaInfo : new AdMediaInfo(ad.getUrl());
    }

    public Handler getMainHandler() {
        // Returns null when the context has no main looper.
        return mAppContext.getMainLooper() != null ? new Handler(mAppContext.getMainLooper()) : null;
    }

    public ExoAdPlayer getExoAdPlayer() {
        return mExoAdPlayer;
    }
}
