/*
 * Checks the signing of building tile URLs against the replacement server. A building is seeded,
 * and the zoom-16 tile holding a point inside it is fetched through the app's downloader, which
 * must return the building. Two raw HTTP requests to the building-full URL of that tile then
 * expect 403: one with no signature, and one carrying the suffix that signUrl appended to the URL
 * of the tile one column east.
 */
package com.torrorio.android.torrorio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.Store;

/**
 * Building tiles are CloudFront-signed with the app's key: the server serves a tile for its own
 * signature and refuses it unsigned or with another tile's signature.
 */
@RunWith(RobolectricTestRunner.class)
public class HMURLSignerTest extends BackendTest {
    @Test
    public void buildingTileIsServedOnlyForItsOwnSignature() throws IOException {
        String buildingId = Store.seedBuilding("Signal Box", 6, new double[] {37.5900, -122.2300},
                new double[] {37.5901, -122.2300}, new double[] {37.5901, -122.2299}, new double[] {37.5900, -122.2299});
        // The point 37.59005, -122.22995 lies inside the seeded footprint, so this tile holds the
        // building.
        int[] tile = HMTileUtils.getTileNumbers(37.59005, -122.22995, 16);

        byte[] body = MapTileDataFetcher.URLDownloader.getInstance().download("building", 16, tile[0], tile[1], 0, 0, 0);
        assertTrue(new String(body, StandardCharsets.UTF_8).contains(buildingId));

        String url = String.format(Config.getInstance().getMapTileUrl(), "building-full", 16, tile[0], tile[1]);
        assertEquals(403, status(url));
        String neighbour = String.format(Config.getInstance().getMapTileUrl(), "building-full", 16, tile[0] + 1, tile[1]);
        // signUrl returns the neighbour URL with its signature appended, so cutting off the
        // neighbour URL's length leaves only the suffix, which is grafted onto this tile's URL.
        assertEquals(403, status(url + HMURLSigner.getInstance().signUrl(neighbour).substring(neighbour.length())));
    }

    /**
     * Returns only the HTTP status; the body is never read, and the connection is released in
     * finally even if getResponseCode throws.
     */
    private static int status(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
