// Stand-in for the host player's component base: a component listens and emits on one emitter.
package com.brightcove.player.event;

public abstract class AbstractComponent {
    private final EventEmitter eventEmitter;

    public AbstractComponent(EventEmitter eventEmitter, Class<?> componentClass) {
        this.eventEmitter = eventEmitter;
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    protected void addListener(String eventType, EventListener listener) {
        eventEmitter.on(eventType, listener);
    }
}
