// Stand-in for the host player's event bus: each event goes at once, in order, to the listeners
// of its type.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventEmitter {
    private final Map<String, List<EventListener>> listeners = new HashMap<>();

    public synchronized void on(String eventType, EventListener listener) {
        listeners.computeIfAbsent(eventType, type -> new ArrayList<>()).add(listener);
    }

    public void emit(String eventType) {
        emit(eventType, new HashMap<>());
    }

    public void emit(String eventType, Map<String, Object> properties) {
        Event event = new Event(eventType);
        event.properties.putAll(properties);
        List<EventListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners.getOrDefault(eventType, new ArrayList<>()));
        }
        for (EventListener listener : targets) {
            listener.processEvent(event);
        }
    }
}
