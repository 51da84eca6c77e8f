// Stand-in for the Mapbox Android SDK 4.x Layer: an id and the properties set on it; nothing is drawn.
package com.mapbox.mapboxsdk.style.layers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(Property<?>... properties) {
        for (Property<?> property : properties) {
            this.properties.put(property.name, property.value);
        }
    }

    /**
     * Property name to value, as set so far.
     */
    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(properties);
    }
}
