/*
 * Turns a DJI SDK error into a user-facing message. Four camera errors map to app string
 * resources, and any other error falls back to a caller-given default message and then to the
 * SDK's own description.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;

import dji.sdk.base.DJICameraError;
import dji.sdk.base.DJIError;

public class DjiErrorTranslator {

    /**
     * Translate DJI error to text
     *
     * @param error
     * @return String
     */
    public static String translate(DJIError error) {
        // With no default message, unrecognised errors produce error.getDescription().
        return translate(error, (String) null);
    }

    /**
     * Translate the error with a default resource
     *
     * @param error
     * @param defaultMessageResource
     * @return String
     */
    public static String translate(DJIError error, int defaultMessageResource) {
        // The resource id is resolved to text right away, even when the error is null or is one of
        // the recognised camera errors.
        return translate(error, Application.getInstance().getString(defaultMessageResource));
    }

    /**
     * Translate given DJIError to string
     *
     * @param error
     * @param defaultMessage
     * @return String
     */
    public static String translate(DJIError error, String defaultMessage) {
        // A null error yields null whatever the default. The error is matched by identity against
        // the four constants, so CAMERA_NO_SDCARD gives the no-SD-card string even when a default
        // is supplied.
        String result = null;

        if (error != null) {

            if (error == DJICameraError.CAMERA_UNSUPPORTED_CMD_STATE) {
                result = Application.getInstance().getString(R.string.drone_error_camera_busy);
            } else if (error == DJICameraError.CAMERA_SDCARD_ERROR) {
                result = Application.getInstance().getString(R.string.drone_error_camera_sd_card_access);
            } else if (error == DJICameraError.CAMERA_NO_SDCARD) {
                result = Application.getInstance().getString(R.string.drone_error_camera_no_sd_card);
            } else if (error == DJICameraError.CAMERASDCARDFULL) {
                result = Application.getInstance().getString(R.string.drone_error_camera_sd_card_full);
            } else if(defaultMessage != null) {
                result =  defaultMessage;
            } else {
                result = error.getDescription();
            }

        }

        return result;

    }

}
