/*
 * Supplies the download URL for fallback elevation tiles by filling the configured format string.
 * A single shared instance is created when the class loads and returned by getInstance.
 */
package com.torrorio.android.torrorio.data.elevation;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.data.HMURLTileDownloader;

public class HMElevationTileDownloader extends HMURLTileDownloader {

    private static HMElevationTileDownloader instance;
    private final String tileUrlFormat = Config.getInstance().getElevationTileUrl();

    static {
        instance = new HMElevationTileDownloader();
    }

    public static HMElevationTileDownloader getInstance() {

        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDownloadURL(String objectNamePrefix, int zoomLevel, int tileX, int tileY) {

        // The format receives its arguments in this order: object name prefix, zoom, tile x, tile
        // y.
        return String.format(tileUrlFormat, objectNamePrefix, zoomLevel, tileX, tileY);
    }

}
