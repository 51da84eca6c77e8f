/*
 * Converts a latitude and longitude into Web Mercator tile indices at a zoom level, with a fixed
 * zoom 24 variant used for fine cell numbers.
 */
package com.torrorio.android.torrorio.data;

public class HMTileUtils {

	private HMTileUtils() {
	}

	public static int[] getTileNumbers(final double lat, final double lon, final int zoom) {
		int[] cellNumbers = new int[2];
		
		HMTileUtils.getTileNumbers(lat, lon, zoom, cellNumbers);
		
		return cellNumbers;
	}

	/**
	 * Converts a coordinate to Web Mercator tile numbers, clamped to the valid range.
	 */
	public static void getTileNumbers(final double lat, final double lon, final int zoom, final int[] cellNumbers) {
		// Maps longitude -180..180 onto 0..2^zoom; for example lon 0 at zoom 1 gives 180/360*2 =
		// 1.
		int xtile = (int)Math.floor( (lon + 180) / 360 * (1<<zoom) ) ;
		int ytile = (int)Math.floor( (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1<<zoom) );
		// Latitudes beyond the Mercator limit and longitude 180 fall outside 0..2^zoom-1, so both
		// indices are clamped to the edge tiles.
		if (xtile < 0)   xtile=0;
		if (xtile >= (1<<zoom))   xtile=((1<<zoom)-1);
		if (ytile < 0)   ytile=0;
		if (ytile >= (1<<zoom))   ytile=((1<<zoom)-1);
		
		cellNumbers[0] = xtile;
		cellNumbers[1] = ytile;
	}

	public static void getCellNumbers(final double lat, final double lon, final int[] cellNumbers) {
		// Zoom 24 gives 1<<24 = 16,777,216 cells per axis, which still fits in an int.
		HMTileUtils.getTileNumbers(lat, lon, 24, cellNumbers);
	}

}
