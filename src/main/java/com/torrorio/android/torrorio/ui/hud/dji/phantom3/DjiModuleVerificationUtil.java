package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import dji.sdk.SDKManager.DJISDKManager;
import dji.sdk.base.DJIBaseProduct;

/**
 * Checks on the DJI product the SDK currently reports.
 */
public class DjiModuleVerificationUtil {

    private DjiModuleVerificationUtil() {
    }

    /**
     * True when the SDK has a current product and that product is connected.
     */
    public static boolean isProductModuleConnected() {
        DJIBaseProduct product = DJISDKManager.getInstance().getDJIProduct();
        return product != null && product.isConnected();
    }
}
