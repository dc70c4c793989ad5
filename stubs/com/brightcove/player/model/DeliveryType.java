// Stand-in for the host player's media delivery types.
package com.brightcove.player.model;

public enum DeliveryType {
    DASH, HLS, MP4, UNKNOWN
}
