// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.base;

/**
 * Results of the SDK registration (the check of the app key with its maker).
 */
public class DJISDKError extends DJIError {

    public static final DJISDKError REGISTRATION_SUCCESS = new DJISDKError("Registration success");
    /** What the stand-in always answers: it checks no app key, so registration never succeeds. */
    public static final DJISDKError REGISTRATION_FAILED =
            new DJISDKError("Registration failed: the stand-in SDK does not check app keys with its maker");

    private DJISDKError(String description) {
        super(description);
    }
}
