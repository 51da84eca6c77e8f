package com.torrorio.android.torrorio.data;

import com.torrorio.android.torrorio.debug.HMDebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

/**
 * Downloads tiles over HTTP GET from the URL a subclass builds.
 *
 * Every caller passes (objectType, zoom, x, y, offset, size, retry), so the first four arguments
 * of download go to getDownloadURL in that order, whatever the interface names them.
 *
 * download returns the whole body on 200 (or 206 for a range), an empty array when the server
 * has no such tile (404 or 204), and null when there is no URL, the download was cancelled, or
 * every attempt failed. retry counts the attempts after the first, so 0 still tries once.
 */
public abstract class HMURLTileDownloader implements HMTileDownloader {

    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private final HashSet<HttpURLConnection> openConnections = new HashSet<>();
    /**
     * Bumped by cancel, so a download that started before it ends instead of retrying.
     */
    private int cancelGeneration = 0;

    protected abstract String getDownloadURL(String objectType, int zoom, int tileX, int tileY);

    /**
     * Wraps the response stream before it is read, e.g. to decompress it. The default reads the
     * bytes as they arrive.
     */
    protected InputStream getInputStream(InputStream in) throws IOException {
        return in;
    }

    @Override
    public byte[] download(String objectType, int zoom, int tileX, int tileY, long offset, long size, int retry) {
        String urlString = getDownloadURL(objectType, zoom, tileX, tileY);
        if (urlString == null) {
            HMDebugLog.e(this, "No URL for " + objectType + " tile " + zoom + "/" + tileX + "/" + tileY);
            return null;
        }

        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            HMDebugLog.e(this, "Bad tile URL " + urlString, e, false);
            return null;
        }

        int generation;
        synchronized (openConnections) {
            generation = cancelGeneration;
        }

        for (int attempt = 0; attempt <= retry; ++attempt) {
            try {
                return fetch(url, offset, size);
            } catch (IOException e) {
                synchronized (openConnections) {
                    if (generation != cancelGeneration) {
                        return null;
                    }
                }
                HMDebugLog.e(this, "Tile download failed (attempt " + (attempt + 1) + " of " + (retry + 1) + "): " + url, e, false);
            }
        }
        return null;
    }

    /**
     * Disconnects every download in flight. Those downloads return null without retrying; later
     * downloads run normally.
     */
    @Override
    public void cancel() {
        synchronized (openConnections) {
            ++cancelGeneration;
            for (HttpURLConnection connection : openConnections) {
                connection.disconnect();
            }
            openConnections.clear();
        }
    }

    private byte[] fetch(URL url, long offset, long size) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        synchronized (openConnections) {
            openConnections.add(connection);
        }
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            // A size of 0 means the whole tile. Otherwise only bytes offset to offset + size - 1
            // are asked for.
            if (size > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + size - 1));
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                // No tile there: empty but valid.
                return new byte[0];
            }
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + responseCode);
            }

            InputStream in = getInputStream(connection.getInputStream());
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            synchronized (openConnections) {
                openConnections.remove(connection);
            }
            connection.disconnect();
        }
    }
}
