// Stand-in for the Mapbox Android SDK 4.x FillLayer: keeps its source id, properties and filter; nothing is drawn.
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {
    private final String sourceId;
    private Filter.Statement filter;

    public FillLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public FillLayer withProperties(Property<?>... properties) {
        setProperties(properties);
        return this;
    }

    public void setFilter(Filter.Statement filter) {
        this.filter = filter;
    }

    public Filter.Statement getFilter() {
        return filter;
    }
}
