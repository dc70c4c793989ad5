/*
 * Drives the IMA plug-in end to end, as a host app would. It gives a video view a 60-second video,
 * prints each plug-in event it lists, and answers each ads request with two ad tags. It then emits
 * play, progress and a cue point itself. The cue point makes the component ask for ads and the
 * listener fills the shared list; advancing the main looper plays the break. Afterwards the host
 * ends the content and prints the tag URLs as rewritten with the targeting values.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brightcove.ima.GoogleIMAComponent;
import com.brightcove.ima.GoogleIMAEventType;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.CuePoint;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The example: a host app, under Robolectric, that plays a video with a GoogleIMAComponent on its
 * view, answers the plug-in's ads requests and prints what the plug-in emits.
 * Run it with {@code mvn -B -q -Pexample test}.
 */
@RunWith(RobolectricTestRunner.class)
public class ImaExampleApp {
    /**
     * One cue point's break requests these in order, one after another. With the targeting set
     * below, the first query becomes
     * ?sz=640x480&correlator=1&cust_params=genre%3Dnews%26section%3Dsports%26tier%3Dpremium, with
     * cust_params moved to the end. The second query gains
     * &cust_params=section%3Dsports%26tier%3Dpremium.
     */
    private static final List<String> AD_TAGS = Arrays.asList(
            "https://ads.example.com/midroll/ad.mp4?sz=640x480&cust_params=genre%3Dnews&correlator=1",
            "https://ads.example.com/midroll/ad.ism?sz=640x480");
    /**
     * play is listed so the content resume that the plug-in emits after the break is printed;
     * print leaves out the host's own plays.
     */
    private static final List<String> PLUGIN_EVENTS = Arrays.asList(GoogleIMAEventType.ADS_REQUEST_FOR_VIDEO,
            GoogleIMAEventType.ADS_MANAGER_LOADED, "willInterruptContent", "adBreakStarted", "hideSeekControls",
            "adStarted", "adProgress", "adPaused", "adResumed", "adViewableImpression", "adCompleted",
            "adBreakCompleted", "showSeekControls", "adError", "willResumeContent", "play");
    /**
     * When an event carries one of these properties, it is printed, in this order.
     */
    private static final List<String> KEYS = Arrays.asList("adId", "adTitle", "adTagUrl", "error",
            "adWasPlaying", "adPlayheadPosition", "playheadPositionLong", "adInsights");

    /**
     * True only while emit has a call to the emitter in progress, so print can tell a play coming
     * from the host.
     */
    private boolean hostEmitting;

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseVideoView videoView = new BaseVideoView(activity);
        activity.setContentView(videoView);
        Map<String, Object> videoProperties = new HashMap<>();
        videoProperties.put("id", "video-1");
        videoProperties.put("name", "Evening News");
        videoProperties.put("description", "The day's news");
        videoProperties.put("duration", 60000L);
        videoProperties.put("tags", Arrays.asList("news", "evening"));
        videoView.setCurrentVideo(new Video(videoProperties));

        EventEmitter eventEmitter = videoView.getEventEmitter();
        for (String type : PLUGIN_EVENTS) {
            // These are registered before the component exists, so they are on the emitter before
            // any listener the component adds.
            eventEmitter.on(type, this::print);
        }
        GoogleIMAComponent googleIMAComponent = new GoogleIMAComponent(videoView, eventEmitter);
        // The component emits this with its own request list under ADS_REQUESTS and reads the list
        // as soon as emit returns. Requests must therefore be added here, synchronously; an empty
        // list means no ads for that cue point.
        eventEmitter.on(GoogleIMAEventType.ADS_REQUEST_FOR_VIDEO, event -> {
            List<AdsRequest> adsRequests = (List<AdsRequest>) event.properties.get(GoogleIMAComponent.ADS_REQUESTS);
            for (String adTag : AD_TAGS) {
                AdsRequest adsRequest = ImaSdkFactory.getInstance().createAdsRequest();
                adsRequest.setAdTagUrl(adTag);
                adsRequests.add(adsRequest);
            }
        });
        Map<String, String> targeting = new LinkedHashMap<>();
        targeting.put("section", "sports");
        targeting.put("tier", "premium");
        // The values are merged into each tag's cust_params when requestAds runs, so they must be
        // set before the cue point. The LinkedHashMap keeps section before tier.
        googleIMAComponent.updateAdTargetingValues(targeting);

        // Without ad rules this play requests nothing; the component keeps it as the event it
        // replays to resume the content after the break.
        emit(eventEmitter, "play", "playheadPosition", 0);
        emit(eventEmitter, "progress", "playheadPosition", 5000, "duration", 60000);
        // This must be a java.util.ArrayList, because requestAds casts the cue_points value to
        // ArrayList; the list that Arrays.asList returns would fail that cast.
        emit(eventEmitter, "cuePoint", "cue_points", new ArrayList<>(Arrays.asList(new CuePoint())));
        // Wall-clock time passes first. Then the Robolectric main looper is advanced so its posted
        // and delayed callbacks run; the component tests show such an advance carrying a break
        // through to its end.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        emit(eventEmitter, "progress", "playheadPosition", 60000, "duration", 60000);
        // completed marks the video as done, so a later resumeContent does not restart it.
        emit(eventEmitter, "completed");
        for (AdsRequest adsRequest : googleIMAComponent.getCurrentAdsRequests()) {
            System.out.println("ad tag URL requested: " + adsRequest.getAdTagUrl());
        }
        // Stops the analytics timers before the component's base cleanup.
        googleIMAComponent.clean();
    }

    /**
     * Takes alternating keys and values; an odd count fails on the missing last value.
     */
    private void emit(EventEmitter eventEmitter, String type, Object... keysAndValues) {
        Map<String, Object> properties = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        System.out.println("host emits " + type + " " + properties);
        // The flag brackets the emit because listeners run inside it, the same thing requestAds
        // relies on.
        hostEmitting = true;
        eventEmitter.emit(type, properties);
        hostEmitting = false;
    }

    private void print(Event event) {
        // A play that arrives while the host is emitting is taken to be the host's own and is not
        // printed.
        if (hostEmitting && event.getType().equals("play")) {
            return;
        }
        StringBuilder line = new StringBuilder("  plug-in emits ").append(event.getType());
        for (String key : KEYS) {
            if (event.properties.containsKey(key)) {
                line.append("\n      ").append(key).append(" = ").append(event.properties.get(key));
            }
        }
        System.out.println(line);
    }
}
