// Stand-in for the host player's video: read from its properties map (id, name, description,
// duration in ms, tags).
package com.brightcove.player.model;

import java.util.Map;

public class Video {
    private final Map<String, Object> properties;

    public Video(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public String getName() {
        return (String) properties.get("name");
    }

    public String getDescription() {
        return (String) properties.get("description");
    }

    /** The duration in ms, 0 when the video has none (live content). */
    public long getDurationLong() {
        Object duration = properties.get("duration");
        return duration instanceof Number ? ((Number) duration).longValue() : 0;
    }
}
