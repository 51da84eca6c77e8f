/*
 * Record of one in-flight fetch, shared by the fetching thread and the threads waiting on its
 * semaphore.
 */
package com.torrorio.android.torrorio.data;

import java.util.concurrent.Semaphore;

public class TileRequest<ResultType> {
    public final Semaphore semaphore = new Semaphore(0);
    public int additionalCallCount = 0;
    public ResultType result;
}
