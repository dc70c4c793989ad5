// Stand-in for the host player's event annotation: names the events that a component listens for.
package com.brightcove.player.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ListensFor {
    String[] events();
}
