/*
 * Collapses concurrent requests for an equal tile into one call on the backing provider. The first
 * caller registers a Request in the shared map and fetches; later callers count themselves in and
 * block on its semaphore until the first releases one permit each, then return the same result.
 */
package com.torrorio.hive;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class SynchronizingTileDataProvider<DataType> implements TileDataProvider<DataType> {
    private static class Request<DataType> {
        public TileData<DataType> tileData;
        public final Semaphore semaphore = new Semaphore(0);
        public int additionalCallCount = 0;
    }

    private TileDataProvider<DataType> backingTileDataProvider;
    private HashMap<Tile, Request<DataType>> requests;

    public SynchronizingTileDataProvider(TileDataProvider<DataType> backingTileDataProvider) {
        this.backingTileDataProvider = backingTileDataProvider;
        this.requests = new HashMap<>();
    }

    @Override
    public TileData<DataType> provideTileData(Tile tile) {
        Request<DataType> request;
        boolean isFirst = false;

        synchronized (this.requests) {
            request = this.requests.get(tile);
            if (request == null) {
                isFirst = true;
                request = new Request<>();
                this.requests.put(tile, request);
            } else {
                request.additionalCallCount++;
            }
        }

        if (isFirst) {
            try {
                request.tileData = this.backingTileDataProvider.provideTileData(tile);
            } finally {
                // Removing the entry under the lock before releasing freezes additionalCallCount,
                // so no waiter is missed and the next request starts a new fetch; if the fetch
                // throws, waiters still wake and get null.
                synchronized (this.requests) {
                    this.requests.remove(tile);
                }

                request.semaphore.release(request.additionalCallCount);
            }
        } else {
            // Waits for the result through interrupts; the interrupt status stays set on return.
            request.semaphore.acquireUninterruptibly();
        }

        return request.tileData;
    }
}
