/*
 * Filters a stream of DroneInfo samples so a delegate hears only about changes larger than
 * per-field tolerances. processDroneInfo passes each sample to getChange, which compares it with
 * the baseline lastDroneInfo, builds a bit mask of the changed groups, and copies only those
 * groups into the baseline. The next comparison is therefore against the last reported value, not
 * the previous sample. A change of isFlying must persist for a stabilization period, and
 * minimumChangeInterval can drop samples that arrive too soon. The delegate receives the incoming
 * sample with the mask, and a newly set delegate gets the baseline replayed with ALL_CHANGED.
 */
package com.torrorio.android.torrorio.drones;

import com.torrorio.android.torrorio.drones.nano.DroneInfo;

import java.util.Date;

/**
 * Helper for smoothing DroneInfo data
 */
public class DroneInfoSmoother {
    
    /**
     * One bit per group, so flags combine with OR; ALL_CHANGED is 1+2+4+8+16+32+64 = 127.
     */
    public static final int POSITION_CHANGED = 1;
    public static final int HOME_POSITION_CHANGED = 1 << 1;
    public static final int ALTITUDE_CHANGED = 1 << 2;
    public static final int BEARING_CHANGED = 1 << 3;
    public static final int PITCH_CHANGED = 1 << 4;
    public static final int VELOCITY_CHANGED = 1 << 5;
    public static final int IS_FLYING_CHANGED = 1 << 6;
    public static final int ALL_CHANGED = POSITION_CHANGED | HOME_POSITION_CHANGED | ALTITUDE_CHANGED | BEARING_CHANGED | PITCH_CHANGED | VELOCITY_CHANGED | IS_FLYING_CHANGED;

    private Delegate delegate = null;
    /**
     * Tolerances are compared with a strict >, so at the default 0 any nonzero difference is a
     * change, while a difference equal to the tolerance is not.
     */
    private double positionTolerance = 0;
    private double homePositionTolerance = 0;
    private double altitudeTolerance = 0;
    private double bearingTolerance = 0;
    private double pitchTolerance = 0;
    private double velocityTolerance = 0;
    /**
     * Durations and the interval are in milliseconds, compared against differences of
     * Date.getTime.
     */
    private long startedFlyingStabilizationDuration = 0;
    private long hasLandedStabilizationDuration = 0;
    private long minimumChangeInterval = 0;

    /**
     * Holds only the tracked fields: position, home position, both altitudes, gimbal yaw and
     * pitch, velocity and isFlying. Every other field keeps DroneInfo's constructor values.
     */
    private DroneInfo lastDroneInfo = null;

    /**
     * Time a pending isFlying flip was first seen, or null when no flip is pending.
     */
    private Date lastIsFlyingChange = null;
    private Date lastChange = null;

    //region Getters and Setters

    public void setDelegate(Delegate delegate) {
        // The replay happens only when the delegate actually changes, and what it sends is the
        // baseline, not the last sample.
        if (this.delegate != delegate) {
            this.delegate = delegate;

            // If not null, fire the last drone info data it had and force the consumer to update all data that it contained.
            if (delegate != null && lastDroneInfo != null) {
                delegate.onDroneInfoUpdated(this.lastDroneInfo, DroneInfoSmoother.ALL_CHANGED);
            }
        }
    }


    /**
     * With every tolerance at Double.MAX_VALUE no finite difference can exceed it, and with
     * Long.MAX_VALUE durations an isFlying flip never matures. So after the first sample getChange
     * returns 0 and the delegate is not called.
     */
    public void setAllTolerancesToMaximum() {
        positionTolerance = Double.MAX_VALUE;
        homePositionTolerance = Double.MAX_VALUE;
        altitudeTolerance = Double.MAX_VALUE;
        bearingTolerance = Double.MAX_VALUE;
        pitchTolerance = Double.MAX_VALUE;
        velocityTolerance = Double.MAX_VALUE;
        startedFlyingStabilizationDuration =  Long.MAX_VALUE;
        hasLandedStabilizationDuration =  Long.MAX_VALUE;
    }

    public void setPositionTolerance(double positionTolerance) {
        this.positionTolerance = positionTolerance;
    }

    public void setHomePositionTolerance(double homePositionTolerance) {
        this.homePositionTolerance = homePositionTolerance;
    }

    public void setAltitudeTolerance(double altitudeTolerance) {
        this.altitudeTolerance = altitudeTolerance;
    }

    public void setBearingTolerance(double bearingTolerance) {
        this.bearingTolerance = bearingTolerance;
    }

    public void setPitchTolerance(double pitchTolerance) {
        this.pitchTolerance = pitchTolerance;
    }

    public void setVelocityTolerance(double velocityTolerance) {
        this.velocityTolerance = velocityTolerance;
    }

    /**
     * A duration of 0 or less makes the matching flip take effect at once. startedFlyingDuration
     * applies when the new value is true, and hasLandedDuration when it is false.
     */
    public void setIsFlyingStabilizationDurations(long startedFlyingDuration, long hasLandedDuration) {
        this.startedFlyingStabilizationDuration = startedFlyingDuration ;
        this.hasLandedStabilizationDuration = hasLandedDuration;
    }

    /**
     * A value of 0 or less turns throttling off.
     */
    public void setMinimumChangeInterval(long interval) {
        minimumChangeInterval = interval;
    }

    //endregion

    //region Data Process logic

    public void processDroneInfo(DroneInfo droneInfo) {

        // Null samples are ignored. The mask uses only bits 0 to 6, so changes > 0 means at least
        // one flag is set.
        if (droneInfo != null) {
            int changes = getChange(droneInfo);
            if (changes > 0 && this.delegate != null) {
                this.delegate.onDroneInfoUpdated(droneInfo, changes);
            }
        }
    }

    /**
     * Gets the combination change flags.
     * @param droneInfo the newly received drone info
     * @return  combination change flags
     */
    private int getChange(DroneInfo droneInfo) {
        int changes = 0;

        // Throttled samples return 0 before anything else, so they neither move the baseline nor
        // advance the isFlying timer. With an interval of 500 and samples at 0, 300 and 600 ms,
        // the 300 ms sample is dropped and the 600 ms one is processed. lastChange is stamped even
        // when a sample turns out to have no flags.
        if (minimumChangeInterval > 0) {
            Date now = new Date();
            if (lastChange != null && now.getTime() - lastChange.getTime() < minimumChangeInterval) {
                return changes;
            }

            lastChange = now;
        }

        // If lastDroneInfo not yet initialized, used droneInfo as a baseline.
        if (lastDroneInfo == null) {
            // The baseline starts empty, and ALL_CHANGED makes the copy steps below fill every
            // tracked field from this first sample.
            lastDroneInfo = new DroneInfo();
            lastDroneInfo.cameraOrientation = new DroneInfo.Orientation(); // yaw is used in this class.
            changes = ALL_CHANGED;
        } else {

            // Save upcoming changes.
            boolean isDronePositionChanged = Math.abs(this.lastDroneInfo.latitude - droneInfo.latitude) > this.positionTolerance ||
                    Math.abs(this.lastDroneInfo.longitude - droneInfo.longitude) > this.positionTolerance;

            boolean isHomePositionChanged = Math.abs(this.lastDroneInfo.homeLatitude - droneInfo.homeLatitude) > this.homePositionTolerance ||
                    Math.abs(this.lastDroneInfo.homeLongitude - droneInfo.homeLongitude) > this.homePositionTolerance;

            // Smoothing the altitude between last one provided and the new one.
            boolean isAltitudeChanged = Math.abs(this.lastDroneInfo.altitudeFromGround - droneInfo.altitudeFromGround) > this.altitudeTolerance ||
                    Math.abs(this.lastDroneInfo.altitudeFromTakeoff - droneInfo.altitudeFromTakeoff) > this.altitudeTolerance;

            // Bearing follows the camera (gimbal) yaw.
            boolean isBearingChanged = Math.abs(this.lastDroneInfo.cameraOrientation.yaw - droneInfo.cameraOrientation.yaw) > this.bearingTolerance;

            // Bearing and pitch read the gimbal cameraOrientation, so every sample must carry a
            // non-null cameraOrientation.
            boolean isPitchChange = Math.abs(this.lastDroneInfo.cameraOrientation.pitch - droneInfo.cameraOrientation.pitch) > this.pitchTolerance;

            boolean isVelocityChanged = Math.abs(this.lastDroneInfo.velocityX - droneInfo.velocityX) > this.velocityTolerance ||
                    Math.abs(this.lastDroneInfo.velocityY - droneInfo.velocityY) > this.velocityTolerance ||
                    Math.abs(this.lastDroneInfo.velocityZ - droneInfo.velocityZ) > this.velocityTolerance;

            // If isFlying differs from the last value, perform the stabilization
            boolean isIsFlyingChanged = false;
            // The timer advances only when a sample arrives. With
            // startedFlyingStabilizationDuration at 2000 ms, true samples at 0, 1500 and 2100 ms
            // set the timer, wait, then accept the flip at 2100 ms. A sample matching the baseline
            // in between clears the timer, and the wait restarts.
            if (this.lastDroneInfo.isFlying != droneInfo.isFlying) {
                long stabilizationDuration = droneInfo.isFlying ? this.startedFlyingStabilizationDuration : this.hasLandedStabilizationDuration;

                if (stabilizationDuration <= 0) {
                    isIsFlyingChanged = true;
                } else {
                    Date changeDate = new Date();
                    if (this.lastIsFlyingChange == null) {
                        // If first change, save it
                        this.lastIsFlyingChange = changeDate;
                    } else {
                        // If the counter has finished without changing back isFlying value, we can accept the new value.
                        long theTimeNeeded = changeDate.getTime() - this.lastIsFlyingChange.getTime();
                        // Because the test is >=, a gap of exactly the duration is enough.
                        if (theTimeNeeded >= stabilizationDuration) {
                            isIsFlyingChanged = true;
                            this.lastIsFlyingChange = null;
                        }
                    }
                }
            } else {
                this.lastIsFlyingChange = null;
            }

            // Update the changes flags
            if (isDronePositionChanged) {
                changes |= POSITION_CHANGED;
            }
            if (isHomePositionChanged) {
                changes |= HOME_POSITION_CHANGED;
            }
            if (isAltitudeChanged) {
                changes |= ALTITUDE_CHANGED;
            }
            if (isBearingChanged) {
                changes |= BEARING_CHANGED;
            }
            if (isPitchChange) {
                changes |= PITCH_CHANGED;
            }
            if (isVelocityChanged) {
                changes |= VELOCITY_CHANGED;
            }
            if (isIsFlyingChanged) {
                changes |= IS_FLYING_CHANGED;
            }
        }

        // Update flagged data values.
        if ((changes & POSITION_CHANGED) > 0) {
            // Only flagged groups move the baseline, so drift below the tolerance accumulates.
            // With positionTolerance 0.0001, two latitude moves of 0.00006 report nothing on the
            // first and POSITION_CHANGED on the second, which is 0.00012 from the baseline.
            this.lastDroneInfo.latitude = droneInfo.latitude;
            this.lastDroneInfo.longitude = droneInfo.longitude;
        }
        if ((changes & HOME_POSITION_CHANGED) > 0) {
            this.lastDroneInfo.homeLatitude = droneInfo.homeLatitude;
            this.lastDroneInfo.homeLongitude = droneInfo.homeLongitude;
        }
        if ((changes & ALTITUDE_CHANGED) > 0) {
            this.lastDroneInfo.altitudeFromGround = droneInfo.altitudeFromGround;
            this.lastDroneInfo.altitudeFromTakeoff = droneInfo.altitudeFromTakeoff;
        }
        // Yaw is compared as a plain difference without wrapping, so a move from 179 to -179
        // counts as 358.
        if ((changes & BEARING_CHANGED) > 0) {
            this.lastDroneInfo.cameraOrientation.yaw = droneInfo.cameraOrientation.yaw;
        }
        if ((changes & PITCH_CHANGED) > 0) {
            this.lastDroneInfo.cameraOrientation.pitch = droneInfo.cameraOrientation.pitch;
        }
        if ((changes & VELOCITY_CHANGED) > 0) {
            this.lastDroneInfo.velocityX = droneInfo.velocityX;
            this.lastDroneInfo.velocityY = droneInfo.velocityY;
            this.lastDroneInfo.velocityZ = droneInfo.velocityZ;
        }
        if ((changes & IS_FLYING_CHANGED) > 0) {
            this.lastDroneInfo.isFlying = droneInfo.isFlying;
        }

        return changes;
    }

    //endregion

    public interface Delegate {
        /**
         * newDroneInfo is the incoming sample, or the baseline when a new delegate is set. changes
         * is a mask of the flag constants and is never 0.
         */
        void onDroneInfoUpdated(DroneInfo newDroneInfo, int changes);
    }
}
