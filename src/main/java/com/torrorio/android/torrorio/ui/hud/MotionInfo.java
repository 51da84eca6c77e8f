/*
 * Holds one axis of drone motion as built by ObstructionManager.getDroneMovement: a direction, the
 * signed velocity and its rounded absolute magnitude. toString renders these three values as a
 * JSON object string.
 */
package com.torrorio.android.torrorio.ui.hud;

import com.torrorio.android.torrorio.debug.HMDebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MotionInfo {
    public Direction direction;
    public double velocity;
    public int magnitude;

    public MotionInfo(Direction direction, double velocity, int magnitude) {
        this.direction = direction;
        this.velocity = velocity;
        this.magnitude = magnitude;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();

        try {
            // JSONObject.put rejects NaN as a number, so a NaN velocity is written as -1 instead.
            json.put("velocity", Double.isNaN(velocity) ? -1 : velocity);
            json.put("magnitude", magnitude);
            json.put("direction", direction);
        } catch (JSONException exception) {
            // On failure the partly filled object is still returned as a string.
            HMDebugLog.d(this, "JSON exception: " + exception);
        }

        return json.toString();
    }
}
