// Stand-in for the host player's event listener.
package com.brightcove.player.event;

public interface EventListener {
    void processEvent(Event event);
}
