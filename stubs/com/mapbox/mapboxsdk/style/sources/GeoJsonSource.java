// Stand-in for the Mapbox Android SDK 4.x GeoJsonSource: keeps the GeoJSON text it was given.
package com.mapbox.mapboxsdk.style.sources;

public class GeoJsonSource extends Source {
    private String geoJson;

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        this.geoJson = geoJson;
    }

    public void setGeoJson(String geoJson) {
        this.geoJson = geoJson;
    }

    public String getGeoJson() {
        return geoJson;
    }
}
