// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.base;

/**
 * An SDK error. A null error means success; errors are compared by identity with the constants.
 */
public class DJIError {

    /** A parameter is out of range or not supported. */
    public static final DJIError COMMON_PARAM_INVALID = new DJIError("Param invalid");
    /** The command cannot run in the current state. */
    public static final DJIError COMMON_EXECUTION_FAILED = new DJIError("Execution failed");
    /** No product is connected. */
    public static final DJIError COMMON_DISCONNECTED = new DJIError("Disconnected");

    private final String description;

    protected DJIError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
