// Stand-in for the host player's volume monitor: counts the time, while monitoring, that the music
// stream is at zero, reading the stream each time it starts, stops or is asked.
package com.brightcove.player.broadcasts;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

public class VolumeChangeMonitor {
    private final AudioManager audioManager;
    private boolean monitoring;
    private boolean volumeZero;
    private long since;
    private long volumeZeroDuration;

    public VolumeChangeMonitor(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized void startMonitoring() {
        sample();
        monitoring = true;
    }

    public synchronized void stopMonitoring() {
        sample();
        monitoring = false;
    }

    /** The time in ms that the music stream was at zero while monitoring. */
    public synchronized long getVolumeZeroDuration() {
        sample();
        return volumeZeroDuration;
    }

    private void sample() {
        long now = SystemClock.uptimeMillis();
        if (monitoring && volumeZero) {
            volumeZeroDuration += now - since;
        }
        since = now;
        volumeZero = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }
}
