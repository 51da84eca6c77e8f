// Stand-in for the Mapbox Android SDK 4.x Property: a layer property's name and value.
package com.mapbox.mapboxsdk.style.layers;

public class Property<T> {
    public final String name;
    public final T value;

    public Property(String name, T value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
