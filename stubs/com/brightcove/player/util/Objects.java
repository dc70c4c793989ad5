// Stand-in for the host player's null check.
package com.brightcove.player.util;

public final class Objects {
    public static <T> T requireNonNull(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }
}
