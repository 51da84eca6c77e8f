// Stand-in for the Mapbox Android SDK 4.x offline API (its offline database is native and can't load on a JVM): what a region to download covers.
package com.mapbox.mapboxsdk.offline;

public interface OfflineRegionDefinition {
}
