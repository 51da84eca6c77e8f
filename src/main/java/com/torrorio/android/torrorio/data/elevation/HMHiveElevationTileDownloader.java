/*
 * Downloads hive elevation tiles, which arrive XZ-compressed, and decompresses them while they are
 * read. A single shared instance is created when the class loads. Its URL format takes only zoom,
 * tile x and tile y, so the object name prefix passed by the fetcher is not used.
 */
package com.torrorio.android.torrorio.data.elevation;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.data.HMURLTileDownloader;

import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.XZInputStream;

public class HMHiveElevationTileDownloader extends HMURLTileDownloader {

    private static HMHiveElevationTileDownloader instance;
    private final String tileUrlFormat = Config.getInstance().getHiveElevationTileUrl();

    static {
        instance = new HMHiveElevationTileDownloader();
    }

    public static HMHiveElevationTileDownloader getInstance() {

        return instance;
    }


    @Override
    protected InputStream getInputStream(InputStream in) throws IOException {
        // Wraps the response stream so callers read decompressed bytes.
        return new XZInputStream(in);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDownloadURL(String objectNamePrefix, int zoomLevel, int tileX, int tileY) {

        return String.format(tileUrlFormat, zoomLevel, tileX, tileY);
    }

}
