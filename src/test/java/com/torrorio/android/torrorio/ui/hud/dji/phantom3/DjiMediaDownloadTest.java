/*
 * Tests the photo-download path of DjiMediaManager against the StandInDrone aircraft. Photos are
 * shot either through the HUD or straight on the camera. Each shot is logged with the DroneInfo
 * that the media manager's delegate supplies, and pending-download counts grow by one.
 * startSyncPhoto or the home map's transfer button then downloads the photos. Tests check the
 * downloaded files, pending uploads, the 40 m position rule, DroneInfo JSON round-tripping and how
 * a failed download ends the sync.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.drones.DroneInfoJSONSerializer;
import com.torrorio.android.torrorio.drones.MediaInfoUtil;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

import dji.sdk.Camera.DJICamera;
import dji.sdk.Camera.DJICameraSettingsDef;
import dji.sdk.base.DJIError;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Downloading the photos from the drone after landing, and the rule that the photo's own GPS
 * position wins over the logged one when they are more than 40 m apart.
 */
@RunWith(RobolectricTestRunner.class)
public class DjiMediaDownloadTest {

    /**
     * The assertions expect every photo's own GPS position to be this point, and the logged
     * positions are offset north from it.
     */
    private static final double HOME_LATITUDE = 37.592127;
    private static final double HOME_LONGITUDE = -122.366913;

    @Before
    public void connectDrone() {
        StandInDrone.connect();
    }

    @Test
    public void photoTakenInHudDownloadsFromHomeMap() {
        ActivityController<DjiHudActivity> hudController = Robolectric.buildActivity(DjiHudActivity.class).setup();
        final DjiHudActivity hud = hudController.get();
        // Capture only starts after a first frame shows the drone landed and the shutter is
        // enabled.
        waitFor("the drone's first frame and the photo mode", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hud.mostRecentDroneInfo != null && !hud.mostRecentDroneInfo.isFlying
                        && hud.findViewById(R.id.dji_capture_and_settings_capture_button).isEnabled();
            }
        });
        final int pendingDownloads = DjiMediaManager.getInstance().getCurrentCameraPendingDownloadCount();
        DjiMediaManager.getInstance().initiatePhotoCapture(new DjiMediaManager.InitiatePhotoCaptureListener() {
            @Override
            public void onPhotoCaptureInitiated(DJIError error, boolean success) {
            }
        });
        waitFor("the photo to be recorded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DjiMediaManager.getInstance().getCurrentCameraPendingDownloadCount() == pendingDownloads + 1;
            }
        });
        // The HUD is destroyed before the home map opens, so the download is offered from
        // WaypointActivity alone.
        hudController.pause().stop().destroy();
        // Taken before the download, so the later check only needs the list to grow.
        final int pendingUploads = DjiMediaManager.getInstance().getPendingUploadMediaInfos().size();

        ActivityController<WaypointActivity> waypointController = Robolectric.buildActivity(WaypointActivity.class).setup();
        final WaypointActivity waypoint = waypointController.get();
        // A pending photo should make the transfer view open with the download title. Tapping
        // transfer now must show the progress view at once.
        assertEquals(waypoint.getString(R.string.media_transfer_download_maximized_title),
                ((TextView) waypoint.findViewById(R.id.media_transfer_view_maximized_title)).getText().toString());
        waypoint.findViewById(R.id.media_transfer_view_transfer_now).performClick();
        assertEquals(View.VISIBLE, waypoint.findViewById(R.id.waypoint_media_download_progress).getVisibility());

        waitFor("the photo downloaded and offered for upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Finished when the progress view is gone and the title has switched to the upload
                // one.
                return waypoint.findViewById(R.id.waypoint_media_download_progress).getVisibility() != View.VISIBLE
                        && waypoint.getString(R.string.media_transfer_upload_maximized_title).equals(
                        ((TextView) waypoint.findViewById(R.id.media_transfer_view_maximized_title)).getText().toString());
            }
        });
        assertTrue(DjiMediaManager.getInstance().getPendingUploadMediaInfos().size() > pendingUploads);
        String[] downloaded = MediaInfoUtil.getDownloadDirectory().list();
        // Only the first listed name is checked, and it must be a .JPG.
        assertTrue(downloaded != null && downloaded.length > 0 && downloaded[0].endsWith(".JPG"));
        waypointController.pause().stop().destroy();
    }

    @Test
    public void photoPositionReplacesLoggedPositionOnlyWhenMoreThan40MetresOff() {
        // 111320 m per degree of latitude puts these logs about 100 m and 20 m north of the
        // photo's own position.
        DroneInfo farOff = loggedAt(HOME_LATITUDE + 100 / 111320.0);
        DroneInfo nearBy = loggedAt(HOME_LATITUDE + 20 / 111320.0);
        // Saved before the sync, so the zero-tolerance check can prove the near log kept its
        // latitude exactly.
        double nearByLatitude = nearBy.latitude;
        try {
            shootPhotoLoggedWith(farOff);
            shootPhotoLoggedWith(nearBy);
        } finally {
            // Clears the delegate even if a shot fails, so later tests do not log this test's
            // positions.
            DjiMediaManager.getInstance().setDelegate(null);
        }

        final RecordingSyncListener listener = new RecordingSyncListener();
        DjiMediaManager.getInstance().startSyncPhoto(listener);
        waitFor("the photos downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.succeeded.get();
            }
        });

        // The assertions read the same DroneInfo objects after the sync, so the sync must update
        // them in place. The 100 m log is flagged and moved to the photo's position, while the 20
        // m log stays as it was.
        assertTrue(farOff.droneInfoMismatch);
        assertEquals(HOME_LATITUDE, farOff.latitude, 1e-6);
        assertEquals(HOME_LONGITUDE, farOff.longitude, 1e-6);
        assertFalse(nearBy.droneInfoMismatch);
        assertEquals(nearByLatitude, nearBy.latitude, 0);
    }

    @Test
    public void aLoggedFrameWithoutAltitudeKeepsItsOtherFieldsWhenWrittenAgain() throws Exception {
        // The JSON holds only latitude and signal strength, so altitudeFromTakeoff is missing when
        // the frame is read.
        DroneInfo read = DroneInfoJSONSerializer.fromJSON(new JSONObject()
                .put("latitude", HOME_LATITUDE).put("rcSignalStrength", 80));

        JSONObject written = DroneInfoJSONSerializer.toJSON(read);
        // The missing altitude comes back as 0 while rcSignalStrength keeps 80, so one absent
        // field does not wipe the others.
        assertEquals(0, written.getDouble("altitudeFromTakeoff"), 0);
        assertEquals(80, written.getDouble("rcSignalStrength"), 0);
    }

    @Test
    public void aFailedDownloadEndsTheSync() throws Exception {
        shootPhotoLoggedWith(loggedAt(HOME_LATITUDE));
        DjiMediaManager.getInstance().setDelegate(null);
        // A plain file is created where the download directory should be. createNewFile returning
        // true shows nothing was there before, and downloads cannot be written into it.
        File directory = MediaInfoUtil.getDownloadDirectory();
        directory.getParentFile().mkdirs();
        assertTrue(directory.createNewFile());

        final RecordingSyncListener listener = new RecordingSyncListener();
        try {
            DjiMediaManager.getInstance().startSyncPhoto(listener);
            waitFor("the download to fail", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return listener.failed.get();
                }
            });
            // After the failure no sync may remain active to attach to.
            assertFalse(DjiMediaManager.getInstance().attachToActivePhotoSync(listener));
        } finally {
            // Removes the file so later downloads can create the directory.
            directory.delete();
        }
    }

    /** Records how a photo sync ended. */
    private static class RecordingSyncListener implements DjiMediaManager.PhotoSyncListener {
        /**
         * Set from the media manager's callback thread and polled by waitFor. The AtomicBooleans
         * make each change visible to the polling thread.
         */
        final AtomicBoolean succeeded = new AtomicBoolean();
        final AtomicBoolean failed = new AtomicBoolean();

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(long currentProgress, int mediaIndex, int total) {
        }

        @Override
        public void onSuccess() {
            succeeded.set(true);
        }

        @Override
        public void onFailure(DJIError error) {
            failed.set(true);
        }
    }

    /**
     * Builds a frame at the given latitude and the home longitude with 12 satellites.
     */
    private static DroneInfo loggedAt(double latitude) {
        DroneInfo droneInfo = new DroneInfo();
        droneInfo.latitude = latitude;
        droneInfo.longitude = HOME_LONGITUDE;
        droneInfo.gpsSatelliteCount = 12;
        return droneInfo;
    }

    /** Shoots with the landed aircraft while the media manager logs the given position. */
    private static void shootPhotoLoggedWith(final DroneInfo droneInfo) {
        // The delegate hands this frame to the media manager as the most recent one, so the photo
        // is logged with its position. The caller must clear the delegate afterwards.
        DjiMediaManager.getInstance().setDelegate(new DjiMediaManager.Delegate() {
            @Override
            public DroneInfo mediaManagerGetMostRecentDroneInfo() {
                return droneInfo;
            }

            @Override
            public void mediaManagerTooFewSatellitesForCapture() {
            }
        });
        final int pendingDownloads = DjiMediaManager.getInstance().getCurrentCameraPendingDownloadCount();
        DJICamera camera = StandInDrone.aircraft().getCamera();
        // Shoots on the camera directly, without a HUD, in single-photo mode.
        camera.setCameraMode(DJICameraSettingsDef.CameraMode.ShootPhoto, null);
        camera.startShootPhoto(DJICameraSettingsDef.CameraShootPhotoMode.Single, null);
        waitFor("the photo to be logged", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Returns once the media manager has counted one more pending download than before
                // the shot.
                return DjiMediaManager.getInstance().getCurrentCameraPendingDownloadCount() == pendingDownloads + 1;
            }
        });
    }
}
