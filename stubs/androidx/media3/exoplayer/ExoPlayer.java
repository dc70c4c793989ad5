// Stand-in for Media3's player: plays nothing; tells whether the device's music stream is muted.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioManager;

public class ExoPlayer {
    private final AudioManager audioManager;

    public ExoPlayer(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isDeviceMuted() {
        return audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
                || audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }
}
