/*
 * Connects a DJI aircraft to the app's HUD. It streams raw camera video into a codec manager tied
 * to a TextureView surface, and merges state updates from the aircraft's parts into DroneInfo
 * snapshots for a DroneStateListener. resumePhantom3Pro installs the video callback and, when a
 * product is connected, registers the gimbal, battery, radio link, vision and flight-controller
 * callbacks. pausePhantom3Pro takes these down again. Each component callback stores only its
 * latest value in a mostRecent field; the flight-controller system-state callback reads those
 * fields and builds a snapshot once a gimbal state exists. Static helpers turn camera-setting
 * enums into numbers or display text.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import com.torrorio.android.torrorio.HMLogger;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.drones.HMFlightSimulator;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.ui.hud.SpriteManager;
import com.torrorio.android.torrorio.ui.hud.gameplay.GameplayManager;

import dji.midware.media.DJIVideoDataRecver;
import dji.sdk.AirLink.DJIAirLink;
import dji.sdk.AirLink.DJILBAirLink;
import dji.sdk.AirLink.DJISignalInformation;
import dji.sdk.Battery.DJIBattery;
import dji.sdk.Camera.DJICamera;
import dji.sdk.Camera.DJICameraParameters;
import dji.sdk.Camera.DJICameraSettingsDef;
import dji.sdk.Camera.DJIMedia;
import dji.sdk.Codec.DJICodecManager;
import dji.sdk.FlightController.DJIFlightController;
import dji.sdk.FlightController.DJIFlightControllerDataType;
import dji.sdk.FlightController.DJIFlightControllerDelegate;
import dji.sdk.FlightController.DJIIntelligentFlightAssistant;
import dji.sdk.Gimbal.DJIGimbal;
import dji.sdk.Products.DJIAircraft;
import dji.sdk.RemoteController.DJIRemoteController;
import dji.sdk.SDKManager.DJISDKManager;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIBaseProduct;
import dji.sdk.base.DJIError;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the TextureView's surface listener, so surface creation, resize and teardown drive the
 * codec manager's lifecycle. Acts as a DjiConnectionManager listener, but of the camera events
 * only the exposure parameters and SD card state are kept.
 */
public class DjiPhantom3Pro implements TextureView.SurfaceTextureListener,
        DjiConnectionManager.Listener
{

private static final String TAG = "DjiPhantom3Pro";
private Context mContext = null;
protected TextureView mVideoSurface = null;
/**
 * Receives each DroneInfo snapshot as it is built. When null, snapshots are still built and kept
 * in mostRecentDroneInfo.
 */
private DroneStateListener mDroneStateListener;

/**
 * Called once per flight-controller system-state update, but only after a gimbal state has been
 * received.
 */
public interface DroneStateListener
{
    void onChanged(DroneInfo droneInfo);
}

/**
 * Reports whether a connected product was found. True leads to setupDroneCallbacks; false only
 * writes a log line.
 */
private interface InitPreviewerCallback
{
    void onResult(boolean success);
}

/**
 * Only stores its collaborators and hands the video view to the GameplayManager singleton. No SDK
 * listener or callback is installed until resumePhantom3Pro runs.
 */
public DjiPhantom3Pro(Context context, TextureView videoView, DroneStateListener droneStateListener,
                      SpriteManager spriteManager)
{
    mContext = context;
    mVideoSurface = videoView;
    mDroneStateListener = droneStateListener;

    this.spriteManager = spriteManager;
    gameplayManager = GameplayManager.getInstance();

    gameplayManager.setVideoSurface(videoView);
}

/////////////////////////////////////////////////////////////
// DJI Camera stuff -- info from the Drone itself.
/////////////////////////////////////////////////////////////
// DJI Camera SDK states
protected DJICamera.CameraReceivedVideoDataCallback mReceivedVideoDataCallback = null;
/**
 * Exists only while the TextureView has a surface. It is created in createCodecManager and set
 * back to null in destroyCodecManager, so video arriving with no surface is logged and dropped.
 */
protected DJICodecManager mCodecManager = null;
/**
 * Camera of the connected product, filled in by initPreviewer. It is null when no product is
 * connected or the product reports no camera.
 */
private DJICamera mCamera;
protected SpriteManager spriteManager;
protected GameplayManager gameplayManager;

//////////////////////////////////////////////////////////////
// DjiConnectionManager : DjiConnectionManager.Listener
//////////////////////////////////////////////////////////////

@Override
public void onDjiCameraChanged()
{

}

@Override
public void onDjiCameraModeChanged(DJICameraSettingsDef.CameraMode mode)
{

}

@Override
public void onDjiCameraIsShootingSinglePhoto()
{

}

@Override
public void onDjiCameraStartedStoringPhoto()
{

}

@Override
public void onDjiCameraFinishedStoringPhoto()
{

}

@Override
public void onDjiCameraStartRecording()
{

}

@Override
public void onDjiCameraIsRecording(int seconds)
{

}

@Override
public void onDjiCameraEndRecording()
{

}

@Override
public void onDjiCameraSupportedResolutionAndFpsChanged(DJICameraParameters.VideoResolutionFps[] videoResolutionFpsArray)
{

}

@Override
public void onDjiCameraExposureParametersChanged(DJICamera.DJICameraExposureParameters parameters)
{
    // Cached for the next snapshot; makeCameraExposureParameters turns it into numbers, or -1.0
    // defaults while it is still null.
    mostRecentCameraParameters = parameters;
}

@Override
public void onDjiRemoteControllerHardwareStateChanged(DJIRemoteController.DJIRCHardwareState state)
{

}

@Override
public void onDjiCameraSDCardStateChanged(DJICamera.CameraSDCardState sdCardState)
{
    // Cached for the next snapshot. Until the first update arrives, makeDroneInfo reports zero
    // sizes with hasSDCard set to true.
    mostRecentSDCardState = sdCardState;
}

@Override
public void onDjiGeneratedNewMediaFileCallback(DJIMedia photoOrVideo)
{

}


/**
 * Each field holds the latest value pushed by one SDK callback. Each starts null and is replaced
 * whole, never merged. Only mostRecentGimbalState blocks snapshot creation; makeDroneInfo fills
 * defaults for the others when they are null.
 */
private DJIGimbal.DJIGimbalState mostRecentGimbalState;
private DJIBattery.DJIBatteryState mostRecentBatteryState;
private DJICamera.CameraSDCardState mostRecentSDCardState;
private DroneInfo mostRecentDroneInfo;
private DJICamera.DJICameraExposureParameters mostRecentCameraParameters;
private DJIIntelligentFlightAssistant.DJIVisionDetectionState mostRecentSensorState;
private ArrayList<DJISignalInformation> mostRecentRcSignal;

public void startPhantom3Pro()
{

}

/**
 * The video callback must exist before initPreviewer runs, because initPreviewer hands
 * mReceivedVideoDataCallback to the camera. With no video surface the field keeps its previous
 * value, which is null on the first resume.
 */
public void resumePhantom3Pro()
{
    if (null != mVideoSurface)
    {
        mVideoSurface.setSurfaceTextureListener(this);
        mReceivedVideoDataCallback = new DJICamera.CameraReceivedVideoDataCallback()
        {
            @Override
            public void onResult(byte[] videoBuffer, int size)
            {

                // An empty buffer is logged to both the flight recording and the debug log, then
                // still passed on to the decoder below.
                if (size == 0 || videoBuffer.length == 0)
                {
                    HMFlightSimulator.getInstance().recordFlightData("#No video data: " + size + " " + videoBuffer.length);
                    HMDebugLog.d(DjiPhantom3Pro.class, "#No video data: " + size + " " + videoBuffer.length);
                }

                // Read into a local once, so the null check and the decode call use the same
                // instance even if destroyCodecManager clears the field in between.
                DJICodecManager codecManager = mCodecManager;
                if (codecManager != null)
                {
                    // Send the raw H264 video data to codec manager for decoding
                    codecManager.sendDataToDecoder(videoBuffer, size);
                } else
                {
                    HMFlightSimulator.getInstance().recordFlightData("#mCodecManager is null");
                    HMDebugLog.d(DjiPhantom3Pro.class, "CodecManager is null");
                }
            }
        };
    }

    // initPreviewer calls its callback before it returns. So, on a connected product, all drone
    // callbacks are registered by the time resumePhantom3Pro returns.
    initPreviewer(new InitPreviewerCallback()
    {
        @Override
        public void onResult(boolean isDroneConnected)
        {
            if (isDroneConnected)
                setupDroneCallbacks();
            else
                HMLogger.writeStringToLog(TAG, "InitPreviewer onResult(false) = Failed to Init!");
        }
    });
}

/**
 * Undoes resumePhantom3Pro: it detaches the video data listener, then the component callbacks. An
 * exception from the video receiver is printed and does not stop the callback removal.
 */
public void pausePhantom3Pro()
{
    try
    {
        // Unregister video decoding API
        DJIVideoDataRecver.getInstance().setVideoDataListener(false, null);
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }

    removeDroneCallbacks();
}

public void stopPhantom3Pro()
{
}

public void destroyPhantom3Pro()
{
}

///////////////////////////////////////////////////////////////////////
// DJI Camera, Gimbal, Battery, and SD Card APIs -- control the Drone Camera Mechanics / Config
///////////////////////////////////////////////////////////////////////

private void initPreviewer(InitPreviewerCallback resultCallback)
{
    // The product is fetched fresh on each call rather than cached, so a reconnect between resumes
    // is picked up.
    DJIBaseProduct mProduct = DJISDKManager.getInstance().getDJIProduct();
    if (mProduct == null || !mProduct.isConnected())
    {
        // Clears any camera left from an earlier connection, so it is not reused after a
        // disconnect.
        mCamera = null;

        resultCallback.onResult(false);  // Failed to init.
    } else
    {
        mCamera = mProduct.getCamera();
        // The data-rate request is asynchronous and only logged, so the video callback is attached
        // without waiting for it to finish.
        setDroneVideoSettings(mProduct);
        if (null != mCamera)
        {
            // A connected product without a camera gets no video callback, but initialization
            // still reports success.
            mCamera.setDJICameraReceivedVideoDataCallback(mReceivedVideoDataCallback);
        }

        resultCallback.onResult(true); // Init'd.
    }
}

/**
 * Acts only when the air link supports LightBridge. Otherwise, or when no LightBridge link is
 * returned, the data rate is left as it is.
 */
private void setDroneVideoSettings(DJIBaseProduct mProduct)
{
    DJIAirLink airLink = mProduct.getAirLink();
    if (airLink != null)
    {
        if (airLink.isLBAirLinkSupported())
        {
            // If LightBridge is supported, set the airlink datarate to 4Mbps
            DJILBAirLink lbAirLink = airLink.getLBAirLink();
            if (lbAirLink != null)
            {
                lbAirLink.setDataRate(DJILBAirLink.LBAirLinkDataRate.Bandwidth4Mbps, new DJIBaseComponent.DJICompletionCallback()
                {
                    @Override
                    public void onResult(DJIError djiError)
                    {
                        // A null DJIError means the data rate was accepted; any non-null error
                        // only produces a log line.
                        if (djiError == null)
                        {
                            Log.v(TAG, "Kai: AirLink is set to 4Mbps");
                        } else
                        {
                            Log.v(TAG, "Kai: AirLink unable to be set!");
                        }
                    }
                });
            }
        }
    }
}

/**
 * Registers with the connection manager before the connection check, so camera events are
 * subscribed even when the product is missing. Each component callback below only stores its
 * latest value; the flight-controller callback is the one that combines them.
 */
private void setupDroneCallbacks()
{
    DJIBaseProduct mProduct = DJISDKManager.getInstance().getDJIProduct();

    DjiConnectionManager.getInstance().addListener(this);

    if (mProduct == null || !mProduct.isConnected())
    {
        Log.e(TAG, "Kai: RC mProduct is null or not connected");
    } else
    {
        //  RC specific
        {
            DJIAirLink airLink = mProduct.getAirLink();
            if (airLink != null)
            {
                if (airLink.isLBAirLinkSupported())
                {

                    // Each update replaces the whole signal list; makeDroneInfo later averages its
                    // entries.
                    DJILBAirLink lbAirLink = airLink.getLBAirLink();
                    lbAirLink.setLBAirLinkUpdatedRemoteControllerSignalInformationCallback(new DJILBAirLink.DJILBAirLinkUpdatedRemoteControllerSignalInformationCallback()
                    {
                        @Override
                        public void onResult(ArrayList<DJISignalInformation> result)
                        {
                            mostRecentRcSignal = result;
                        }
                    });
                }
            }
        }

        //Gimbal (Camera)
        DJIGimbal mGimbal = mProduct.getGimbal();
        // The gimbal state is the one that makes snapshots possible. Until this callback fires,
        // system-state updates produce no DroneInfo.
        mGimbal.setGimbalStateUpdateCallback(new DJIGimbal.GimbalStateUpdateCallback() {
            @Override
            public void onGimbalStateUpdate(DJIGimbal djiGimbal, DJIGimbal.DJIGimbalState djiGimbalState)
            {
                mostRecentGimbalState = djiGimbalState;
            }
        });

        //Battery
        DJIBattery mBattery = mProduct.getBattery();

        // Battery updates only refresh the cache. Without them the snapshot reports battery level
        // -1.
        mBattery.setBatteryStateUpdateCallback(new DJIBattery.DJIBatteryStateUpdateCallback() {
            @Override
            public void onResult(DJIBattery.DJIBatteryState djiBatteryState)
            {
                mostRecentBatteryState = djiBatteryState;
            }
        });

        //  (Drone) Aircraft specific
        if (mProduct instanceof DJIAircraft)
        {
            DJIAircraft aircraft = (DJIAircraft) mProduct;
            DJIFlightController mFlightController = aircraft.getFlightController();
            mFlightController.setUpdateSystemStateCallback(new DJIFlightControllerDelegate.FlightControllerUpdateSystemStateCallback()
            {
                @Override
                public void onResult(DJIFlightControllerDataType.DJIFlightControllerCurrentState state)
                {
                    // Every cached field is copied to a local once. The null check and
                    // makeDroneInfo then see the same values, even if other callbacks overwrite
                    // the fields meanwhile.
                    DJIGimbal.DJIGimbalState gimbal = mostRecentGimbalState;
                    DJIBattery.DJIBatteryState battery = mostRecentBatteryState;
                    DJICamera.CameraSDCardState sdCard = mostRecentSDCardState;
                    DJICamera.DJICameraExposureParameters camParm = mostRecentCameraParameters;
                    ArrayList<DJISignalInformation> rcSignal = mostRecentRcSignal;
                    DJIIntelligentFlightAssistant.DJIVisionDetectionState sensorState = mostRecentSensorState;

                    // makeDroneInfo reads the state and the gimbal without null checks, so both
                    // are required here. Battery, SD card, camera, signal and sensor values may
                    // still be null.
                    if (state != null && gimbal != null)
                    {
                        mostRecentDroneInfo = makeDroneInfo(state, gimbal, battery, sdCard, camParm, rcSignal, sensorState);

                        if (mDroneStateListener != null)
                        {

                            mDroneStateListener.onChanged(mostRecentDroneInfo);
                        }
                    }
                }
            });

            // Fetches the product again and casts it to DJIAircraft. The comment relies on the
            // connection and type checks made above.
            DJIAircraft mAircraft = (DJIAircraft)DJISDKManager.getInstance().getDJIProduct(); //assume connected
            DJIFlightController mController = mAircraft.getFlightController();                 //since checked above
            DJIIntelligentFlightAssistant iFlightAssistant = mController.getIntelligentFlightAssistant();
            iFlightAssistant.setVisionDetectionStateUpdatedCallback(new DJIIntelligentFlightAssistant.VisionDetectionStateUpdatedCallback()
            {
                @Override
                public void onStateUpdated(DJIIntelligentFlightAssistant.DJIVisionDetectionState djiVisionDetectionState)
                {
                    mostRecentSensorState = djiVisionDetectionState;
                }
            });
        }
    }
}

/**
 * Passes null to the gimbal, battery and flight-controller system-state callbacks. The RC signal
 * and vision-detection callbacks registered in setupDroneCallbacks are not touched here.
 */
private void removeDroneCallbacks()
{
    DJIBaseProduct mProduct = DJISDKManager.getInstance().getDJIProduct();

    // The connection-manager listener is removed even when no product is connected, matching its
    // unconditional registration in setupDroneCallbacks.
    DjiConnectionManager.getInstance().removeListener(this);

    if (mProduct != null && mProduct.isConnected())
    {
        //Aircraft specific
        {
            DJIGimbal mGimbal = mProduct.getGimbal();
            mGimbal.setGimbalStateUpdateCallback(null);

            DJIBattery mBattery = mProduct.getBattery();
            mBattery.setBatteryStateUpdateCallback(null);

            if (mProduct instanceof DJIAircraft)
            {
                DJIFlightController mFlightController = ((DJIAircraft) mProduct).getFlightController();
                mFlightController.setUpdateSystemStateCallback(null);
            }
        }
    }
}

/////////////////////////////////////////////////////////
// TextureView overloads - video subview
/////////////////////////////////////////////////////////

@Override
public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
{
    // Does nothing if a codec manager already exists, so a repeated callback does not build a
    // second decoder.
    createCodecManager(surface, width, height);
}

@Override
public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
{
    // createCodecManager skips creation while a manager exists. Without this destroy first, the
    // decoder would keep the old surface size.
    destroyCodecManager();
    createCodecManager(surface, width, height);
}

@Override
public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
{
    destroyCodecManager();
    // Returning false means TextureView leaves releasing the SurfaceTexture to its owner instead
    // of releasing it after this call.
    return false;
}

/**
 * Cleans the surface, destroys the codec, then clears the field. The null is what lets the next
 * createCodecManager build a new instance.
 */
private void destroyCodecManager()
{
    if (null != mCodecManager)
    {
        mCodecManager.cleanSurface();
        mCodecManager.destroyCodec();
        mCodecManager = null;
    }
}

private void createCodecManager(SurfaceTexture surface, int width, int height)
{
    if (mCodecManager == null)
    {
        mCodecManager = new DJICodecManager(mContext, surface, width, height);
    }
}

@Override
public void onSurfaceTextureUpdated(SurfaceTexture surface)
{

}





/**
 * Turns one flight-controller state plus the cached component states into a DroneInfo. The state
 * and gimbal arguments must be non-null. Missing optional inputs produce markers: battery -1,
 * signal -1.0, exposure fields -1.0, SD sizes 0. sensorObstructionInfos is left unset when no
 * sectors are reported.
 */
private DroneInfo makeDroneInfo(DJIFlightControllerDataType.DJIFlightControllerCurrentState mostRecentDroneState,
                                DJIGimbal.DJIGimbalState mostRecentGimbalState,
                                DJIBattery.DJIBatteryState mostRecentBatteryState,
                                DJICamera.CameraSDCardState sdCardState,
                                DJICamera.DJICameraExposureParameters cameraExposureParameters,
                                ArrayList<DJISignalInformation> rcSignal,
                                DJIIntelligentFlightAssistant.DJIVisionDetectionState sensorState)
{
    DroneInfo info = new DroneInfo();

    /// ====== Aircraft location ====================
    info.latitude = mostRecentDroneState.getAircraftLocation().getLatitude();
    info.longitude = mostRecentDroneState.getAircraftLocation().getLongitude();
    info.altitudeFromTakeoff = mostRecentDroneState.getAircraftLocation().getAltitude();
    info.noFlyStatus = mostRecentDroneState.getNoFlyStatus().value();
    if (Double.isNaN(info.longitude))
        info.longitude = 0;         // sometimes DJI sends NaN's for values
    if (Double.isNaN(info.latitude))
        info.latitude = 0;          // so we zero them out
    if (Double.isNaN(info.altitudeFromTakeoff))
        info.altitudeFromTakeoff = 0;

    // round to 5 decimal places
    double factorScale = Math.pow(10, 5);
    info.approximateLatitude = (Math.round(info.latitude * factorScale) / factorScale);
    info.approximateLongitude = (Math.round(info.longitude * factorScale) / factorScale);

    info.orientation = new DroneInfo.Orientation();
    info.orientation.pitch = mostRecentDroneState.getAttitude().pitch;
    info.orientation.roll = mostRecentDroneState.getAttitude().roll;
    info.orientation.yaw = mostRecentDroneState.getAttitude().yaw;

    double velX = mostRecentDroneState.getVelocityX();
    double velY = mostRecentDroneState.getVelocityY();
    double velZ = mostRecentDroneState.getVelocityZ();

    // invert Z
    velZ = -velZ;
    info.velocityX = velX;
    info.velocityY = velY;
    info.velocityZ = velZ;

    // Ground speed is in DJI's gps/nav ref coordinates, so transform as needed for future use.
    info.groundSpeed = Math.sqrt(Math.pow(velX, 2) + Math.pow( velY, 2));
    info.speed = Math.sqrt((velX*velX) + (velY * velY) + (velZ*velZ));

    info.homeLatitude = mostRecentDroneState.getHomeLocation().getLatitude();
    info.homeLongitude = mostRecentDroneState.getHomeLocation().getLongitude();
    info.homeAltitude = mostRecentDroneState.getHomePointAltitude();
    // The home position gets the same NaN-to-zero cleanup as the aircraft position above.
    if (Double.isNaN(info.homeLongitude))
        info.homeLongitude = 0;         // sometimes DJI sends NaN's for values
    if (Double.isNaN(info.homeLatitude))
        info.homeLatitude = 0;          // so we zero them out
    if (Double.isNaN(info.homeAltitude))
        info.homeAltitude = 0;

    info.gpsSatelliteCount = mostRecentDroneState.getSatelliteCount();

    /// ====== Camera gimbal orientation: Deg ====================
    info.cameraOrientation = new DroneInfo.Orientation();
    // The gimbal pitch sign is flipped; for example, an SDK pitch of -90 degrees is stored as 90.
    info.cameraOrientation.pitch = -1.0 * mostRecentGimbalState.getAttitudeInDegrees().pitch;
    info.cameraOrientation.roll = mostRecentGimbalState.getAttitudeInDegrees().roll;
    info.cameraOrientation.yaw = mostRecentGimbalState.getAttitudeInDegrees().yaw;

    /// ====== Other key DRONE States required to be TRUE or FALSE before takeoff ====================
    info.isFlying = mostRecentDroneState.isFlying();
    info.isFailSafe = mostRecentDroneState.isFailsafe();
    info.isMaxHeightReached = mostRecentDroneState.isReachLimitedHeight();
    info.isIMUReady = !mostRecentDroneState.isIMUPreheating();
    info.isFlyingHome = mostRecentDroneState.isGoingHome();
    // Casts without a type check. makeDroneInfo is only called from the DJIAircraft branch of
    // setupDroneCallbacks, where the product was already confirmed to be an aircraft.
    DJIAircraft mAircraft = (DJIAircraft)DJISDKManager.getInstance().getDJIProduct();
    info.hasCompassError = mAircraft.getFlightController().getCompass().hasError();

    info.returnToHomeAltitude = mostRecentDroneState.getGoHomeHeight();

    /// ====== Drone Battery state  ====================

    if (null != mostRecentBatteryState)
    {
        info.batteryLevel = mostRecentBatteryState.getBatteryEnergyRemainingPercent();
    }
    else
    {
        // -1 marks that no battery update has been received yet; a real remaining-energy
        // percentage is never negative.
        info.batteryLevel = -1;
    }

    info.sdCardInfo = new DroneInfo.SDCardInfo();
    if (sdCardState != null)
    {
        info.sdCardInfo.freeSpace = sdCardState.getRemainingSpaceInMegaBytes();
        info.sdCardInfo.totalSpace = sdCardState.getTotalSpaceInMegaBytes();
        info.sdCardInfo.hasSDCard = sdCardState.isInserted();

    }
    else
    {
        info.sdCardInfo.freeSpace = 0;
        info.sdCardInfo.totalSpace = 0;
        // With no SD card update yet, a card is reported as present with zero free and total
        // space.
        info.sdCardInfo.hasSDCard =  true;
    }


    info.cameraExposureParameters = makeCameraExposureParameters(cameraExposureParameters);

    /// ====== Drone Sensor(s) state ====================

    if (sensorState != null)
    {
        List<DJIIntelligentFlightAssistant.DJIVisionDetectionSector> sectors = sensorState.getDetectionSectors();
        if (sectors != null)
        {
            if (sectors.size() > 0)
            {
                int j = 0;
                info.sensorObstructionInfos = new DroneInfo.ObstructionInfo[sectors.size()];
                for (DJIIntelligentFlightAssistant.DJIVisionDetectionSector dir : sectors)
                {
                    DroneInfo.ObstructionInfo obsInfo = new DroneInfo.ObstructionInfo();
                    obsInfo.distance = dir.getObstacleDistanceInMeters();
                    obsInfo.direction = 3;
                    obsInfo.source = DroneInfo.ObstructionInfo.Source_SENSOR;
                    info.sensorObstructionInfos[j++] = obsInfo;
                }
            }
        }
    }


    /// ====== Signal strength  ====================

    if (null != rcSignal)
    {
        int percent = 0;
        int strength = 0;
        for (int i = 0; i < rcSignal.size(); ++i)
        {
            percent += rcSignal.get(i).getPercent();
            strength += rcSignal.get(i).getPower();
        }

        info.rcSignalQuality =  percent / (double)rcSignal.size();
        info.rcSignalStrength = strength / (double)rcSignal.size();
    }
    else
    {
        info.rcSignalQuality = -1.0;
        info.rcSignalStrength = -1.0;
    }

    return info;
}

/**
 * All four outputs start at -1.0, which stays when there are no exposure parameters. The helpers
 * return 0.0 for a null enum and NaN for an unlisted one. Shutter speed is read from the enum's
 * value() rather than a helper, and stays -1.0 when absent.
 */
private DroneInfo.CameraExposureParameters makeCameraExposureParameters(DJICamera.DJICameraExposureParameters cameraExposureParameters)
{
    DroneInfo.CameraExposureParameters cameraExposureParametersOut = new DroneInfo.CameraExposureParameters();

    cameraExposureParametersOut.aperture = -1.0;
    cameraExposureParametersOut.shutterSpeed = -1.0;
    cameraExposureParametersOut.iso = -1.0;
    cameraExposureParametersOut.exposureCompensation = -1.0;
    if(cameraExposureParameters!=null)
    {
        cameraExposureParametersOut.aperture = DjiPhantom3Pro.djiApertureEnumToDouble(cameraExposureParameters.getAperture());
        cameraExposureParametersOut.exposureCompensation = DjiPhantom3Pro.djiExposureCompensationToDouble(cameraExposureParameters.getExposureCompensation());
        cameraExposureParametersOut.iso = DjiPhantom3Pro.djiISOToDouble(cameraExposureParameters.getISO());
        if (cameraExposureParameters.getShutterSpeed() != null)
            cameraExposureParametersOut.shutterSpeed = cameraExposureParameters.getShutterSpeed().value();
    }

    return cameraExposureParametersOut;
}

///////////////////////////////////////////////////////////////////////////////
// DJI Enum conversion to floating point values
///////////////////////////////////////////////////////////////////////////////

public static double djiApertureEnumToDouble(DJICameraSettingsDef.CameraAperture aperture)
{
    if (null == aperture)
        return 0.0;
    switch (aperture)
    {
        case F_2p8:
            return 2.8;
        case F_3p2:
            return 3.2;
        case F_3p5:
            return 3.5;
        case F_4p5:
            return 4.5;
        case F_5p6:
            return 5.6;
        case F_6p3:
            return 6.3;
        case F_7p1:
            return 7.1;
        case F_8p0:
            return 8.0;
        case F_9p0:
            return 9.0;
        case F_10p0:
            return 10.0;
        case F_11p0:
            return 11.0;
        case F_13p0:
            return 13.0;
        case F_14p0:
            return 14.0;
        case F_16p0:
            return 16.0;
        case F_18p0:
            return 18.0;
        case F_20p0:
            return 20.0;
        case F_4p0:
            return 4.0;
        case F_1p7:
            return 1.7;
        case F_1p8:
            return 1.8;
        case F_2p0:
            return 2.0;
        case F_2p2:
            return 2.2;
        case F_2p5:
            return 2.5;
        case F_5p0:
            return 5.0;
        case F_22p0:
            return 22.0;
        default:
            return Double.NaN;
    }
}

/**
 * The N_ constants map to negative steps and the P_ constants to positive ones, with digits read
 * as whole and tenths; for example N_1_3 gives -1.3 and P_2_7 gives 2.7. Null gives 0.0, unlisted
 * constants give NaN.
 */
public static double djiExposureCompensationToDouble(DJICameraSettingsDef.CameraExposureCompensation exposureCompensation)
{
    if (null == exposureCompensation)
        return 0.0;
    switch (exposureCompensation)
    {
        case N_0_0:
            return 0.0;
        case N_0_7:
            return -0.7;
        case N_1_0:
            return -1.0;
        case N_1_3:
            return -1.3;
        case P_0_3:
            return 0.3;
        case N_0_3:
            return -0.3;
        case P_0_7:
            return 0.7;
        case P_1_0:
            return 1.0;
        case P_1_3:
            return 1.3;
        case N_2_7:
            return -2.7;
        case N_2_3:
            return -2.3;
        case N_2_0:
            return -2.0;
        case N_1_7:
            return -1.7;
        case P_1_7:
            return 1.7;
        case P_2_0:
            return 2.0;
        case P_2_3:
            return 2.3;
        case P_2_7:
            return 2.7;
        case N_5_0:
            return -5.0;
        case P_4_0:
            return 4.0;
        case P_4_3:
            return 4.3;
        case P_4_7:
            return 4.7;
        case P_5_0:
            return 5.0;
        case N_4_0:
            return -4.0;
        case N_4_3:
            return -4.3;
        case N_4_7:
            return -4.7;
        case P_3_0:
            return 3.0;
        case P_3_3:
            return 3.3;
        case P_3_7:
            return 3.7;
        case N_3_0:
            return -3.0;
        case N_3_3:
            return -3.3;
        case N_3_7:
            return -3.7;
        default:
            return Double.NaN;
    }
}

/**
 * Auto and null both return 0.0, so a caller cannot tell them apart; any unlisted constant returns
 * NaN.
 */
public static double djiISOToDouble(DJICameraSettingsDef.CameraISO iso)
{
    if (null == iso)
        return 0.0;
    switch (iso)
    {
        case ISO_100:
            return 100.0;
        case ISO_200:
            return 200.0;
        case ISO_400:
            return 400.0;
        case ISO_800:
            return 800.0;
        case ISO_1600:
            return 1600.0;
        case ISO_3200:
            return 3200.0;
        case ISO_6400:
            return 6400.0;
        case ISO_12800:
            return 12800.0;
        case ISO_25600:
            return 25600.0;
        case Auto:
            return 0.0;  // auto ISO has no fixed value
        default:
            return Double.NaN;
    }
}

/**
 * Returns display text rather than a number. Constants named ShutterSpeed1_x become the fraction
 * "1/x", with p read as a decimal point; for example ShutterSpeed1_12p5 gives "1/12.5".
 * Whole-second constants become plain values, such as ShutterSpeed2p5 giving "2.5". Null and
 * unlisted constants give "--".
 */
public static String djiShutterSpeedToString(DJICameraSettingsDef.CameraShutterSpeed shutterSpeed)
{
    if (null == shutterSpeed)
        return "--";
    switch (shutterSpeed)
    {
        case ShutterSpeed1_12p5:
            return "1/12.5";
        case ShutterSpeed1_15:
            return "1/15";
        case ShutterSpeed1_20:
            return "1/20";
        case ShutterSpeed1_25:
            return "1/25";
        case ShutterSpeed1_30:
            return "1/30";
        case ShutterSpeed1_40:
            return "1/40";
        case ShutterSpeed1_50:
            return "1/50";
        case ShutterSpeed1_60:
            return "1/60";
        case ShutterSpeed1_80:
            return "1/80";
        case ShutterSpeed1_100:
            return "1/100";
        case ShutterSpeed1_120:
            return "1/120";
        case ShutterSpeed1_160:
            return "1/160";
        case ShutterSpeed1_200:
            return "1/200";
        case ShutterSpeed1_240:
            return "1/240";
        case ShutterSpeed1_320:
            return "1/320";
        case ShutterSpeed1_400:
            return "1/400";
        case ShutterSpeed1_500:
            return "1/500";
        case ShutterSpeed1_640:
            return "1/640";
        case ShutterSpeed1_800:
            return "1/800";
        case ShutterSpeed1_1000:
            return "1/1000";
        case ShutterSpeed1_1250:
            return "1/1250";
        case ShutterSpeed1_1600:
            return "1/1600";
        case ShutterSpeed1_2000:
            return "1/2000";
        case ShutterSpeed1_2500:
            return "1/2500";
        case ShutterSpeed1_3200:
            return "1/3200";
        case ShutterSpeed1_4000:
            return "1/4000";
        case ShutterSpeed1_5000:
            return "1/5000";
        case ShutterSpeed1_6400:
            return "1/6400";
        case ShutterSpeed1_8000:
            return "1/8000";
        case ShutterSpeed1_10:
            return "1/10";
        case ShutterSpeed1_1p25:
            return "1/1.25";
        case ShutterSpeed1_6p25:
            return "1/6.25";
        case ShutterSpeed1_2p5:
            return "1/2.5";
        case ShutterSpeed1_3:
            return "1/3";
        case ShutterSpeed1_8:
            return "1/8";
        case ShutterSpeed1_1p67:
            return "1/1.67";
        case ShutterSpeed1_5:
            return "1/5";
        case ShutterSpeed1_2:
            return "1/2";
        case ShutterSpeed1_4:
            return "1/4";
        case ShutterSpeed1p0:
            return "1.0";
        case ShutterSpeed1p6:
            return "1.6";
        case ShutterSpeed1p3:
            return "1.3";
        case ShutterSpeed2p0:
            return "2.0";
        case ShutterSpeed2p5:
            return "2.5";
        case ShutterSpeed3p2:
            return "3.2";
        case ShutterSpeed3p0:
            return "3.0";
        case ShutterSpeed4p0:
            return "4.0";
        case ShutterSpeed5p0:
            return "5.0";
        case ShutterSpeed6p0:
            return "6.0";
        case ShutterSpeed7p0:
            return "7.0";
        case ShutterSpeed8p0:
            return "8.0";
        default:
            return "--";
    }
}

}
