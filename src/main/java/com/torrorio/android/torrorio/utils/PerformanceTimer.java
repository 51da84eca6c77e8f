/*
 * Times repeated start/end pairs with System.nanoTime, keeps a running mean, and reports it in
 * milliseconds.
 */
package com.torrorio.android.torrorio.utils;

public class PerformanceTimer {

    private final String name;
    private double averageNanos = 0.0;
    private double count = 0;

    private long startTimeNanos = -1L;

    public PerformanceTimer(String name) {
        this.name = name;
    }

    public void start() {
        startTimeNanos = System.nanoTime();
    }

    public void end() {
        long endTimeNanos = System.nanoTime();
        if (startTimeNanos >= 0L) {
            count += 1.0;
            // Keeps an incremental mean: samples of 4 ms and then 6 ms give 4, then 4 + (6 - 4)/2
            // = 5. An end with no prior start is ignored.
            averageNanos += (((double)(endTimeNanos - startTimeNanos)) - averageNanos)/count;
            startTimeNanos = -1L;
        }
    }

    public String getDescription() {
        final double NANOS_PER_MILLIS = 1000000;
        return name + ": " + "Average = " + averageNanos/NANOS_PER_MILLIS + "ms" + ", Count = " + count;
    }

}
