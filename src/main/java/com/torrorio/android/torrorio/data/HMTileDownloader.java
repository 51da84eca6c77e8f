/*
 * Contract for fetching one map tile's bytes, plus cancelling downloads.
 */
package com.torrorio.android.torrorio.data;

public interface HMTileDownloader {
	public void cancel();
	public byte[] download(String url, int x, int y, int zoom, long offset, long size, int retry);
}
