// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.base;

import java.util.List;

/**
 * One diagnostic (a fault the product reports). The stand-in aircraft is healthy and reports none.
 */
public class DJIDiagnostics {

    public interface UpdateDiagnosticsListCallback {
        void onDiagnosticsListUpdate(List<DJIDiagnostics> list);
    }

    private final int code;
    private final String reason;

    DJIDiagnostics(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
