/*
 * Shows a panel of health items for the IMU, SD card, GPS satellites and compass, sorts them into
 * critical, caution and normal containers, and reports the worst status. Each updateInformation
 * call runs four checks. Each check builds a fresh item from the drone info, and showStatusItem
 * puts it in place of the previous item of the same kind, which statusItemMap tracks. The
 * containers are looked up once by setUpUI, which every constructor calls, so they exist before
 * any update.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.ui.hud.FlightStatus;

import java.util.HashMap;

public class DjiFlightStatusPanel extends LinearLayout {

    /**
     * Filled by setUpUI from the inflated layout. showStatusItem picks one of these by the item's
     * status, so an item moves between containers whenever its status changes.
     */
    private LinearLayout criticalContainer;
    private LinearLayout cautionContainer;
    private LinearLayout normalContainer;

    /**
     * Key for statusItemMap, so that only one item per kind is shown and repeated updates replace
     * items instead of stacking them.
     */
    private enum StatusType {
        IMU,
        COMPASS,
        SATELLITE,
        SDCARD
    }

    /**
     * Holds the item currently shown for each kind, so the next check can detach it from whichever
     * container it was placed in.
     */
    private final HashMap<StatusType, DjiFlightStatusPanelItem> statusItemMap = new HashMap<>();

    public DjiFlightStatusPanel(Context context) {
        super(context);
        setUpUI();
    }

    public DjiFlightStatusPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpUI();
    }

    public DjiFlightStatusPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpUI();
    }

    /**
     * Runs every check, which also refreshes the views, and returns the status with the highest
     * getValue(), starting from NORMAL. data must be non-null because each check reads
     * data.droneInfo. Each check removes its old item and appends the new one, so within a
     * container the items always appear in this array's order: IMU, SD card, satellite, compass.
     */
    public FlightStatus updateInformation(FlightStatusData data) {
        FlightStatus status = FlightStatus.NORMAL;
        FlightStatus[] subStatuses = new FlightStatus[] { imuCheck(data), sdCardCheck(data), satelliteCheck(data), compassCheck(data) };
        for (FlightStatus subStatus : subStatuses) {
            // Only a strictly higher value replaces the current status, so when all four checks
            // are NORMAL the result stays NORMAL.
            if (subStatus.getValue() > status.getValue()) {
                status = subStatus;
            }
        }
        return status;
    }

    /**
     * Builds an item that is not yet attached. The status set here chooses the item's background,
     * and showStatusItem later reads it back to choose a container.
     */
    private DjiFlightStatusPanelItem createItem(int iconRes, CharSequence name, CharSequence description,
                                                FlightStatus status) {
        DjiFlightStatusPanelItem item = new DjiFlightStatusPanelItem(getContext());
        item.setIconResource(iconRes);
        item.setName(name);
        item.setDescription(description);
        item.setStatus(status);
        return item;
    }

    private void showStatusItem(StatusType type, DjiFlightStatusPanelItem item) {
        DjiFlightStatusPanelItem oldItem = statusItemMap.get(type);
        // The old item may sit in any of the three containers, so it is removed through its own
        // parent rather than through a fixed container.
        if (oldItem != null) {
            ((LinearLayout)oldItem.getParent()).removeView(oldItem);
        }
        // NORMAL items get weight 1 so they share the container's spare space equally, while
        // CAUTION and CRITICAL items each take the full width. Any status other than NORMAL or
        // CAUTION goes to the critical container.
        if (item.getStatus() == FlightStatus.NORMAL) {
            normalContainer.addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
        } else if (item.getStatus() == FlightStatus.CAUTION) {
            cautionContainer.addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            criticalContainer.addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        statusItemMap.put(type, item);
    }

    private FlightStatus imuCheck(FlightStatusData data) {
        DjiFlightStatusPanelItem item;
        // When drone info is missing, the IMU is treated as not ready, which gives CAUTION.
        if (data.droneInfo == null || !data.droneInfo.isIMUReady) {
            item = createItem(R.drawable.ic_status_imu,
                    getResources().getString(R.string.dji_flight_status_panel_imu_name),
                    getResources().getString(R.string.dji_flight_status_panel_imu_description_1),
                    FlightStatus.CAUTION);
        } else {
            item = createItem(R.drawable.ic_status_imu,
                    getResources().getString(R.string.dji_flight_status_panel_imu_name),
                    null,
                    FlightStatus.NORMAL);
        }
        showStatusItem(StatusType.IMU, item);
        return item.getStatus();
    }

    private FlightStatus sdCardCheck(FlightStatusData data) {
        DjiFlightStatusPanelItem item;
        // The card counts as missing when drone info is missing or the size is non-positive,
        // whatever the card flag says. In that case the name gets an empty fill suffix.
        if (data.droneInfo == null || data.droneInfo.sdCardInfo.totalSpace <= 0) {
            item = createItem(R.drawable.ic_status_sd_card,
                    String.format(getResources().getString(R.string.dji_flight_status_panel_sd_card_name), ""),
                    getResources().getString(R.string.dji_flight_status_panel_sd_card_description_1),
                    FlightStatus.CAUTION);
        } else {
            // percent is the free share rounded to a whole number, and the label shows the used
            // share. With 3 free of 100, percent is 3 and the label is " 97%", which is CAUTION.
            // With 0.4 free, percent rounds to 0, which is CRITICAL. With 50 free, the label is "
            // 50%" and the status is NORMAL.
            long percent = Math.round(((double) data.droneInfo.sdCardInfo.freeSpace / (double) data.droneInfo.sdCardInfo.totalSpace) * 100);
            String fullStatus = " " + (100 - percent) + "%";
            if (percent <= 0) {
                item = createItem(R.drawable.ic_status_sd_card,
                        String.format(getResources().getString(R.string.dji_flight_status_panel_sd_card_name), fullStatus),
                        getResources().getString(R.string.dji_flight_status_panel_sd_card_description_3),
                        FlightStatus.CRITICAL);
            } else if (percent < 5) {
                item = createItem(R.drawable.ic_status_sd_card,
                        String.format(getResources().getString(R.string.dji_flight_status_panel_sd_card_name), fullStatus),
                        getResources().getString(R.string.dji_flight_status_panel_sd_card_description_2),
                        FlightStatus.CAUTION);
            } else {
                item = createItem(R.drawable.ic_status_sd_card,
                        String.format(getResources().getString(R.string.dji_flight_status_panel_sd_card_name), fullStatus),
                        null,
                        FlightStatus.NORMAL);
            }
        }
        showStatusItem(StatusType.SDCARD, item);
        return item.getStatus();
    }

    private FlightStatus satelliteCheck(FlightStatusData data) {
        // Missing drone info counts as zero satellites. The count first selects the plural form
        // and is then formatted into it. Fewer than 6 satellites gives CAUTION, so 5 warns and 6
        // is NORMAL.
        int satelliteCount = (int)(data.droneInfo != null ? data.droneInfo.gpsSatelliteCount : 0);
        DjiFlightStatusPanelItem item;
        if (satelliteCount < 6) {
            item = createItem(R.drawable.ic_status_gps,
                    String.format(
                            getResources().getQuantityString(R.plurals.dji_flight_status_panel_satellite_name, satelliteCount),
                            satelliteCount),
                    getResources().getString(R.string.dji_flight_status_panel_satellite_description_1),
                    FlightStatus.CAUTION);
        } else {
            item = createItem(R.drawable.ic_status_gps,
                    String.format(
                            getResources().getQuantityString(R.plurals.dji_flight_status_panel_satellite_name, satelliteCount),
                            satelliteCount),
                    null,
                    FlightStatus.NORMAL);
        }
        showStatusItem(StatusType.SATELLITE, item);
        return item.getStatus();
    }

    private FlightStatus compassCheck(FlightStatusData data) {
        DjiFlightStatusPanelItem item;
        // Unlike the other checks, missing drone info gives NORMAL here, because only a reported
        // compass error leads to CRITICAL.
        if (data.droneInfo != null && data.droneInfo.hasCompassError) {
            item = createItem(R.drawable.ic_status_compass,
                    getResources().getString(R.string.dji_flight_status_panel_compass_name),
                    getResources().getString(R.string.dji_flight_status_panel_compass_description_1),
                    FlightStatus.CRITICAL);
        } else {
            item = createItem(R.drawable.ic_status_compass,
                    getResources().getString(R.string.dji_flight_status_panel_compass_name),
                    null,
                    FlightStatus.NORMAL);
        }
        showStatusItem(StatusType.COMPASS, item);
        return item.getStatus();
    }

    private void setUpUI() {
        // Inflating with this view as the root attaches the layout, so the lookups below search
        // inside the panel.
        inflate(getContext(), R.layout.dji_flight_status_panel, this);
        criticalContainer = (LinearLayout) findViewById(R.id.critical_container);
        cautionContainer = (LinearLayout) findViewById(R.id.caution_container);
        normalContainer = (LinearLayout) findViewById(R.id.normal_container);
    }
}
