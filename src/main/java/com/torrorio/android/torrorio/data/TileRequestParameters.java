/*
 * Immutable tile coordinate used as a HashMap key; equality and hash depend only on x and y.
 */
package com.torrorio.android.torrorio.data;

public class TileRequestParameters {
    public final int x;
    public final int y;

    public TileRequestParameters(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TileRequestParameters that = (TileRequestParameters) o;

        if (x != that.x) return false;
        return y == that.y;

    }

    @Override
    public int hashCode() {
        // For example, (2, 3) hashes to 31 * 2 + 3 = 65.
        int result = x;
        result = 31 * result + y;
        return result;
    }
}
