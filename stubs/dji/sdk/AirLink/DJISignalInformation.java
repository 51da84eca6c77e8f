// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.AirLink;

/**
 * Signal of one antenna: quality in percent and power in dBm.
 */
public class DJISignalInformation {

    private final int percent;
    private final int power;

    DJISignalInformation(int percent, int power) {
        this.percent = percent;
        this.power = power;
    }

    public int getPercent() {
        return percent;
    }

    public int getPower() {
        return power;
    }
}
