// Stand-in for the host player's cue point; the plug-in only passes cue points on.
package com.brightcove.player.model;

public class CuePoint {
}
