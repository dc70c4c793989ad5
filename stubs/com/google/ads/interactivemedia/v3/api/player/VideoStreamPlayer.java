// Stand-in for the IMA SDK (an ad service: no network, no VAST): a player of streams with ads stitched in.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoStreamPlayer {
}
