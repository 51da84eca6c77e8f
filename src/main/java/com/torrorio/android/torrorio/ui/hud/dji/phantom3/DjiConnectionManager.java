/*
 * Tracks the drone product, its camera and its remote controller as reported by the DJI SDK, and
 * fans their events out to registered listeners. init registers with the SDK manager, and a
 * successful registration starts the connection to the product. Every product, connectivity or
 * camera component change then runs through updateCurrentProduct or updateCurrentCamera, which
 * detach callbacks from the old component and attach fresh ones to the new one. Camera callbacks
 * turn raw state snapshots into start and stop events. They also cache the latest mode, exposure,
 * resolution list and SD card state, which are replayed at once to any listener added later. All
 * of this state lives in fields of the singleton, shared by the SDK callbacks and by callers.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.content.Context;
import android.text.TextUtils;

import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.tracking.Mixpanel;

import dji.sdk.Camera.DJICamera;
import dji.sdk.Camera.DJICamera.CameraSDCardState;
import dji.sdk.Camera.DJICamera.DJICameraExposureParameters;
import dji.sdk.Camera.DJICameraParameters;
import dji.sdk.Camera.DJICameraParameters.VideoResolutionFps;
import dji.sdk.Camera.DJICameraSettingsDef;
import dji.sdk.Camera.DJICameraSettingsDef.CameraExposureCompensation;
import dji.sdk.Camera.DJICameraSettingsDef.CameraExposureMode;
import dji.sdk.Camera.DJICameraSettingsDef.CameraISO;
import dji.sdk.Camera.DJICameraSettingsDef.CameraMode;
import dji.sdk.Camera.DJICameraSettingsDef.CameraShutterSpeed;
import dji.sdk.Camera.DJIMedia;
import dji.sdk.Products.DJIAircraft;
import dji.sdk.RemoteController.DJIRemoteController;
import dji.sdk.RemoteController.DJIRemoteController.DJIRCHardwareState;
import dji.sdk.SDKManager.DJISDKManager;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIBaseComponent.DJICompletionCallbackWith;
import dji.sdk.base.DJIBaseProduct;
import dji.sdk.base.DJIError;
import dji.sdk.base.DJISDKError;

import java.util.ArrayList;

public class DjiConnectionManager {
    private static final String TAG = "DjiConnectionManager";

    /**
     * ListenerCollection calls these synchronously from inside the SDK callbacks, so each method
     * runs on whichever thread delivered that callback.
     */
    public interface Listener {
        public void onDjiCameraChanged();
        public void onDjiCameraModeChanged(CameraMode cameraMode);
        public void onDjiCameraStartedStoringPhoto();
        public void onDjiCameraIsShootingSinglePhoto();
        public void onDjiCameraFinishedStoringPhoto();
        public void onDjiCameraStartRecording();
        public void onDjiCameraIsRecording(int seconds);
        public void onDjiCameraEndRecording();
        public void onDjiCameraSupportedResolutionAndFpsChanged(VideoResolutionFps[] resolutions);
        public void onDjiCameraExposureParametersChanged(DJICameraExposureParameters exposureParameters);
        public void onDjiRemoteControllerHardwareStateChanged(DJIRCHardwareState hardwareState);
        public void onDjiCameraSDCardStateChanged(CameraSDCardState cameraSDCardState);
        public void onDjiGeneratedNewMediaFileCallback(DJIMedia media);
    }

    /**
     * An inner class rather than a static one, so that it can read the manager's cached values and
     * camera serial number when replaying state and gating photo events.
     */
    private class ListenerCollection {
        private final ArrayList<Listener> listeners = new ArrayList<>();

        /**
         * Registering replays the cached mode, exposure, resolution list and SD card state to the
         * new listener alone. previousCameraMode starts as CameraMode.Unknown rather than null, so
         * every new listener gets at least a mode callback. Adding the same listener twice stores
         * it twice, and it then receives each event twice.
         */
        public void add(Listener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }

            if (previousCameraMode != null) {
                listener.onDjiCameraModeChanged(previousCameraMode);
            }
            if (mostRecentCameraExposureParameters != null) {
                listener.onDjiCameraExposureParametersChanged(mostRecentCameraExposureParameters);
            }
            if (mostRecentVideoResolutionFps != null) {
                listener.onDjiCameraSupportedResolutionAndFpsChanged(mostRecentVideoResolutionFps);
            }
            if (mostRecentCameraSDCardState != null) {
                listener.onDjiCameraSDCardStateChanged(mostRecentCameraSDCardState);
            }
        }

        public void remove(Listener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
        /**
         * The broadcast loops iterate outside the lock, so a listener added during a broadcast
         * only sees later events.
         */
        private ArrayList<Listener> currentListeners() {
            // return a copy so that listeners can easily remove themselves as a result of a listener method being called
            synchronized (listeners) {
                return new ArrayList<>(listeners);
            }
        }
        public void onDjiCameraChanged() {
            for (Listener listener : currentListeners()) {
                listener.onDjiCameraChanged();
            }
        }

        public void onDjiCameraModeChanged(CameraMode cameraMode) {
            for (Listener listener : currentListeners()) {
                listener.onDjiCameraModeChanged(cameraMode);
            }
        }

        public void onDjiCameraIsShootingSinglePhoto() {
            for (Listener listener : currentListeners()) {
                listener.onDjiCameraIsShootingSinglePhoto();
            }
        }

        /**
         * The serial number stays null until getSerialNumber returns a non-empty value. A
         * storing-started event in that window is dropped even if its matching finish arrives
         * later.
         */
        public void onDjiCameraStartedStoringPhoto() {
            if (currentCameraSerialNumber == null) {
                // no camera serial number known, ignore any stray callbacks
                return;
            }

            for (Listener listener : currentListeners()) {
                listener.onDjiCameraStartedStoringPhoto();
            }
        }

        /**
         * Listeners are notified first, and then the "Drone: Take Photo" analytics event is
         * recorded.
         */
        public void onDjiCameraFinishedStoringPhoto() {
            if (currentCameraSerialNumber == null) {
                // no camera serial number known, ignore any stray callbacks
                return;
            }
            for (Listener listener : currentListeners()) {
                listener.onDjiCameraFinishedStoringPhoto();
            }
            Mixpanel.getInstance().recordEvent("Drone: Take Photo");
        }

        /**
         * Unlike the photo events, recording events are not gated on a known serial number. Each
         * start also records "Drone: Take Video".
         */
        public void onDjiCameraStartRecording() {
            for (Listener listener : currentListeners()) {
                listener.onDjiCameraStartRecording();
            }
            Mixpanel.getInstance().recordEvent("Drone: Take Video");
        }

        public void onDjiCameraIsRecording(int timeInSeconds) {
            for (Listener listener : currentListeners()) {
                listener.onDjiCameraIsRecording(timeInSeconds);
            }
        }

        public void onDjiCameraEndRecording() {
            for (Listener listener : currentListeners()) {
                listener.onDjiCameraEndRecording();
            }
        }

        public void onDjiCameraSupportedResolutionAndFpsChanged(VideoResolutionFps[] resolutionFps) {
            for (Listener listener : currentListeners()) {
                listener.onDjiCameraSupportedResolutionAndFpsChanged(resolutionFps);
            }
        }

        public void onDjiCameraExposureParametersChanged(DJICameraExposureParameters cameraExposureParameters) {
            for (Listener listener : currentListeners()) {
                listener.onDjiCameraExposureParametersChanged(cameraExposureParameters);
            }
        }

        public void onDjiRemoteControllerHardwareStateChanged(DJIRCHardwareState hardwareState) {
            for (Listener listener : currentListeners()) {
                listener.onDjiRemoteControllerHardwareStateChanged(hardwareState);
            }
        }

        public void onDjiCameraSDCardStateChanged(CameraSDCardState cameraSDCardState) {
            for (Listener listener : currentListeners()) {
                listener.onDjiCameraSDCardStateChanged(cameraSDCardState);
            }
        }

        public void onDjiGeneratedNewMediaFileCallback(DJIMedia media) {
            for (Listener listener : currentListeners()) {
                listener.onDjiGeneratedNewMediaFileCallback(media);
            }
        }

    }
    /**
     * Created on the first call to getInstance. The private constructor means this is the only way
     * to obtain the manager.
     */
    private static DjiConnectionManager instance;
    public static DjiConnectionManager getInstance() {
        if( instance==null ) {
            instance = new DjiConnectionManager();
        }
        return instance;
    }
    private DjiConnectionManager() {}

    private DJIBaseProduct currentProduct;
    private DJIRemoteController currentRemoteController;
    private DJICamera currentCamera;

    private final ListenerCollection listenerCollection = new ListenerCollection();

    /**
     * Set only when getSerialNumber succeeds with a non-empty string, and reset to null whenever
     * the camera object changes. isCameraConnected and both photo-storing events require it to be
     * non-null.
     */
    private String currentCameraSerialNumber;

    /**
     * Compared against each system state snapshot so that a mode is broadcast only when it
     * differs. It is not reset on camera swaps, so a new camera already in the same mode produces
     * no mode event.
     */
    private CameraMode previousCameraMode = CameraMode.Unknown;
    /**
     * These three caches are written only by their camera callbacks and are never cleared in this
     * class. A listener added after a disconnect is therefore still replayed the last values seen.
     */
    private DJICameraExposureParameters mostRecentCameraExposureParameters;
    private VideoResolutionFps[] mostRecentVideoResolutionFps;
    private CameraSDCardState mostRecentCameraSDCardState;
    /**
     * The parameters listener is added to the shared DJICameraParameters instance rather than to a
     * camera. This flag keeps it to a single registration across camera swaps.
     */
    private boolean cameraParametersListenerAdded;

    /**
     * Must run before the manager reports anything. Until the SDK calls back, currentProduct,
     * currentCamera and currentRemoteController stay null.
     */
    public void init(Context context) {
        DJISDKManager.DJISDKManagerCallback sdkManagerCallback = new DJISDKManager.DJISDKManagerCallback() {

            //Listens to the SDK registration result
            @Override
            public void onGetRegisteredResult(DJIError error) {

                // Success is detected by identity with the REGISTRATION_SUCCESS constant.
                // error.getDescription() is then called in both branches, so a null error would
                // throw here.
                if (error == DJISDKError.REGISTRATION_SUCCESS) {
                    DJISDKManager.getInstance().startConnectionToProduct();
                    HMDebugLog.d("HM-DJI", "DJI SDK init success");
                }
                else {
                    HMDebugLog.d("HM-DJI", "DJI SDK init false");
                }
                HMDebugLog.d("HM-DJI", error.getDescription());
            }

            //Listens to the product connection.
            @Override
            public void onProductChanged(final DJIBaseProduct oldProduct, final DJIBaseProduct newProduct) {
                HMDebugLog.d("HM-DJI", String.format("onProductChanged oldProduct:%s, newProduct:%s", oldProduct, newProduct));
                // The old and new products passed in are only logged. updateCurrentProduct
                // re-reads the product from DJISDKManager itself.
                updateCurrentProduct();
            }

        };
        DJISDKManager.getInstance().initSDKManager(context, sdkManagerCallback);
    }

    public DJICamera getCurrentCamera() {
        return currentCamera;
    }

    public DJIBaseProduct getCurrentProduct() {
        return currentProduct;
    }

    public DJIRemoteController getCurrentRemoteController() {
        return currentRemoteController;
    }

    /**
     * Returns false until the serial number arrives, even while the SDK already reports the camera
     * object as connected.
     */
    public boolean isCameraConnected() {
        return currentCamera != null && currentCamera.isConnected() && currentCameraSerialNumber != null;
    }

    public String getCurrentCameraSerialNumber() {
        return currentCameraSerialNumber;
    }

    public void addListener(Listener listener) {
        listenerCollection.add(listener);
    }

    public void removeListener(Listener listener) {
        listenerCollection.remove(listener);
    }

    /**
     * The product listener is swapped only when the product object identity changes. The camera
     * and remote controller are always refreshed, because a connectivity change on the same
     * product can change its components.
     */
    private void updateCurrentProduct() {
        DJIBaseProduct product = DJISDKManager.getInstance().getDJIProduct();

        if (currentProduct != product) {

            // Detaching the old product's listener stops its callbacks from re-entering
            // updateCurrentProduct or updateCurrentCamera for a product no longer in use.
            if (this.currentProduct != null) {
                this.currentProduct.setDJIBaseProductListener(null);
            }

            this.currentProduct = product;

            if (currentProduct != null) {
                currentProduct.setDJIBaseProductListener(productListener);
            }
        }
        updateCurrentCamera();
        updateCurrentRemoteController();
    }

    /**
     * On a new camera object, all five camera callbacks are detached from the old camera, the
     * serial number is cleared, fresh callbacks are attached and the serial number is requested.
     * Every path ends with listeners hearing onDjiCameraChanged, either immediately or once the
     * serial number request completes.
     */
    private void updateCurrentCamera() {
        DJICamera camera = null;
        if (currentProduct != null) {
            camera = currentProduct.getCamera();
        }
        // This also covers both being null. Listeners are told to re-check their state, and
        // nothing is rewired, so the known serial number is kept.
        if (currentCamera == camera) {
            listenerCollection.onDjiCameraChanged();
            return;
        }
        if (currentCamera != null) {
            currentCamera.setDJIComponentListener(null);
            currentCamera.setDJICameraUpdatedSystemStateCallback(null);
            currentCamera.setCameraUpdatedCurrentExposureValuesCallback(null);
            currentCamera.setDJIUpdateCameraSDCardStateCallBack(null);
            currentCamera.setDJICameraGeneratedNewMediaFileCallback(null);

        }

        currentCamera = camera;
        // Cleared before the new serial number arrives. Until then, isCameraConnected is false and
        // photo-storing events are suppressed for the new camera.
        currentCameraSerialNumber = null;

        if (currentCamera != null) {
            HMDebugLog.d("HM-DJI", "New camera: " + camera);

            currentCamera.setDJIComponentListener(cameraComponentListener);
            // A new callback instance, and so fresh flags, is made for each camera attach. The
            // flags turn per-snapshot booleans into transitions: isRecording values false, true,
            // true, false produce nothing, then start, then isRecording with the seconds, then
            // end.
            currentCamera.setDJICameraUpdatedSystemStateCallback(new DJICamera.CameraUpdatedSystemStateCallback() {

                private boolean wasStoringPhoto = false;
                private boolean wasRecording = false;
                @Override
                public void onResult(DJICamera.CameraSystemState cameraSystemState) {
                    if (cameraSystemState != null) {

                        if (cameraSystemState.isStoringPhoto() && !wasStoringPhoto) {
                            wasStoringPhoto = true;
                            listenerCollection.onDjiCameraStartedStoringPhoto();
                        } else if (!cameraSystemState.isStoringPhoto() && wasStoringPhoto) {
                            wasStoringPhoto = false;
                            listenerCollection.onDjiCameraFinishedStoringPhoto();
                        }

                        // Unlike the storing and recording flags, this has no edge detection. It
                        // fires on every snapshot where the flag is true.
                        if (cameraSystemState.isShootingSinglePhoto()) {
                            listenerCollection.onDjiCameraIsShootingSinglePhoto();
                        }

                        if (cameraSystemState.isRecording() && !wasRecording) {
                            wasRecording = true;
                            listenerCollection.onDjiCameraStartRecording();
                        } else if (!cameraSystemState.isRecording() && wasRecording) {
                            wasRecording = false;
                            listenerCollection.onDjiCameraEndRecording();
                        } else if (cameraSystemState.isRecording() && wasRecording) {
                            listenerCollection.onDjiCameraIsRecording(cameraSystemState.getCurrentVideoRecordingTimeInSeconds());
                        }

                        if (cameraSystemState.getCameraMode() != previousCameraMode) {
                            previousCameraMode = cameraSystemState.getCameraMode();
                            listenerCollection.onDjiCameraModeChanged(cameraSystemState.getCameraMode());
                        }

                        if (cameraSystemState.isCameraError()) {

                        }

                    }
                }
            });

            // The reply arrives asynchronously. Both outcomes notify onDjiCameraChanged so
            // listeners can re-check isCameraConnected. On failure, or on an empty string, the
            // serial number stays null and the camera counts as not connected.
            currentCamera.getSerialNumber(new DJICompletionCallbackWith<String>() {
                @Override
                public void onSuccess(String serialNumber) {
                    HMDebugLog.d("HM-DJI", "Camera serial number: " + serialNumber);

                    currentCameraSerialNumber = TextUtils.isEmpty(serialNumber)
                            ? null
                            : serialNumber;
                    listenerCollection.onDjiCameraChanged();
                }

                @Override
                public void onFailure(DJIError djiError) {
                    HMDebugLog.d("HM-DJI", djiError.getDescription());
                    listenerCollection.onDjiCameraChanged();
                }
            });

            currentCamera.setCameraUpdatedCurrentExposureValuesCallback(new DJICamera.CameraUpdatedCurrentExposureValuesCallback() {
                @Override
                public void onResult(DJICameraExposureParameters cameraExposureParameters) {
                    // Cached before the broadcast, so a listener registering from inside the
                    // callback also gets these values in its replay.
                    mostRecentCameraExposureParameters = cameraExposureParameters;
                    listenerCollection.onDjiCameraExposureParametersChanged(cameraExposureParameters);
                }
            });

            if (!cameraParametersListenerAdded) {
            cameraParametersListenerAdded = true;
            // Only the video resolution and frame rate range callback acts. It caches the array
            // and broadcasts it, and the other range callbacks ignore their values.
            DJICameraParameters.getInstance().addDJICameraParametersListener(new DJICameraParameters.DJICameraParametersListener() {
                @Override
                public void onCameraISORangeChange(CameraISO[] cameraISOs) {

                }

                @Override
                public void onCameraExposureCompensationRangeChange(CameraExposureCompensation[] cameraExposureCompensations) {

                }

                @Override
                public void onCameraExposureModeRangeChange(CameraExposureMode[] cameraExposureModes) {

                }

                @Override
                public void onCameraShutterSpeedRangeChange(CameraShutterSpeed[] cameraShutterSpeeds) {

                }

                @Override
                public void onCameraModeRangeChange(CameraMode[] cameraModes) {

                }

                @Override
                public void onCameraVideoResolutionAndFrameRateRangeChange(DJICameraParameters.VideoResolutionFps[] videoResolutionAndFrameRates) {
                    mostRecentVideoResolutionFps = videoResolutionAndFrameRates;
                    listenerCollection.onDjiCameraSupportedResolutionAndFpsChanged(videoResolutionAndFrameRates);
                }

                @Override
                public void onCameraApertureRangeChange(DJICameraSettingsDef.CameraAperture[] cameraApertures) {

                }
            });
            }

            // The state is always cached but broadcast only while isCameraConnected is true. A
            // state received before the serial number is known reaches current listeners only with
            // the next update, and reaches later listeners through the replay.
            currentCamera.setDJIUpdateCameraSDCardStateCallBack(new DJICamera.CameraUpdatedSDCardStateCallback() {
                @Override
                public void onResult(DJICamera.CameraSDCardState cameraSDCardState) {
                    mostRecentCameraSDCardState = cameraSDCardState;

                    if (isCameraConnected()) {
                        listenerCollection.onDjiCameraSDCardStateChanged(cameraSDCardState);
                    }
                }
            });

            currentCamera.setDJICameraGeneratedNewMediaFileCallback(new DJICamera.CameraGeneratedNewMediaFileCallback() {
                @Override
                public void onResult(DJIMedia media) {
                    listenerCollection.onDjiGeneratedNewMediaFileCallback(media);
                }
            });

        } else {
            // The camera went away: callbacks are already detached and the serial number cleared,
            // so listeners only need to re-check their state.
            listenerCollection.onDjiCameraChanged();
        }
    }
    /**
     * Re-read on every product update. The old controller's callback is detached even when the
     * same controller comes back, and then a new one is attached. Products other than DJIAircraft
     * leave it null.
     */
    private void updateCurrentRemoteController() {
        DJIRemoteController newRemoteController = null;
        if (currentProduct instanceof DJIAircraft) {
            // Only a DJIAircraft provides a remote controller here; other product types have none.
            DJIAircraft aircraft = (DJIAircraft) currentProduct;
            newRemoteController = aircraft.getRemoteController();
        }

        if (currentRemoteController != null) {
            currentRemoteController.setHardwareStateUpdateCallback(null);
        }

        currentRemoteController = newRemoteController;

        if (currentRemoteController != null) {
            currentRemoteController.setHardwareStateUpdateCallback(new DJIRemoteController.RCHardwareStateUpdateCallback() {
                @Override
                public void onHardwareStateUpdate(DJIRemoteController djiRemoteController, DJIRemoteController.DJIRCHardwareState djircHardwareState) {
                    listenerCollection.onDjiRemoteControllerHardwareStateChanged(djircHardwareState);
                }
            });
        }
    }

    /**
     * Only Camera component changes re-run updateCurrentCamera, and other component keys are just
     * logged. A connectivity change in either direction re-runs the full product update.
     */
    private DJIBaseProduct.DJIBaseProductListener productListener = new DJIBaseProduct.DJIBaseProductListener() {
        @Override
        public void onComponentChange(DJIBaseProduct.DJIComponentKey key, DJIBaseComponent oldComponent, DJIBaseComponent newComponent) {
            if (key == DJIBaseProduct.DJIComponentKey.Camera) {
                updateCurrentCamera();
            }
            HMDebugLog.d("HM-DJI", String.format("onComponentChange key:%s, oldComponent:%s, newComponent:%s", key, oldComponent, newComponent));
        }

        @Override
        public void onProductConnectivityChanged(boolean connected) {
            HMDebugLog.d("HM-DJI", "onProductConnectivityChanged: " + connected);
            updateCurrentProduct();
        }
    };

    /**
     * Attached to each current camera. A change in either direction re-runs updateCurrentCamera,
     * which for the same camera object only notifies listeners.
     */
    private DJIBaseComponent.DJIComponentListener cameraComponentListener = new DJIBaseComponent.DJIComponentListener() {

        @Override
        public void onComponentConnectivityChanged(boolean connected) {
            updateCurrentCamera();
        }
    };



}
