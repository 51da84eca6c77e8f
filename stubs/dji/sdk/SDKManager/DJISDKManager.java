// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.SDKManager;

import android.content.Context;

import dji.sdk.Products.DJIAircraft;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIBaseProduct;
import dji.sdk.base.DJIError;
import dji.sdk.base.DJISDKError;

/**
 * Entry point of the SDK.
 *
 * <p>Registration is the SDK's check of the app's key with its maker, a licence check: the stand-in
 * makes and accepts no key and always answers {@link DJISDKError#REGISTRATION_FAILED}. A start or a
 * test then calls {@link #startConnectionToProduct()} itself, as a registration success would: that
 * connects the stand-in {@link DJIAircraft} and reports it through the manager callback.
 */
public class DJISDKManager {

    /** Broadcast action that tells the SDK a USB accessory (the remote controller) was attached. */
    public static final String USB_ACCESSORY_ATTACHED = "dji.sdk.SDKManager.USB_ACCESSORY_ATTACHED";

    public interface DJISDKManagerCallback {
        void onGetRegisteredResult(DJIError error);

        void onProductChanged(DJIBaseProduct oldProduct, DJIBaseProduct newProduct);
    }

    private static final DJISDKManager INSTANCE = new DJISDKManager();

    private volatile DJISDKManagerCallback callback;
    private volatile DJIBaseProduct product;

    public static DJISDKManager getInstance() {
        return INSTANCE;
    }

    private DJISDKManager() {
    }

    /** Keeps the callback and answers, on the SDK thread, that registration failed. */
    public void initSDKManager(Context context, final DJISDKManagerCallback managerCallback) {
        callback = managerCallback;
        DJIBaseComponent.post(new Runnable() {
            @Override
            public void run() {
                managerCallback.onGetRegisteredResult(DJISDKError.REGISTRATION_FAILED);
            }
        }, 0);
    }

    /**
     * Connects the stand-in aircraft (once) and reports it to the manager callback, if any, on the
     * SDK thread. The product is current as soon as this returns.
     */
    public boolean startConnectionToProduct() {
        final DJIBaseProduct newProduct;
        synchronized (this) {
            if (product != null) {
                return true;
            }
            newProduct = new DJIAircraft();
            product = newProduct;
        }
        final DJISDKManagerCallback managerCallback = callback;
        if (managerCallback != null) {
            DJIBaseComponent.post(new Runnable() {
                @Override
                public void run() {
                    managerCallback.onProductChanged(null, newProduct);
                }
            }, 0);
        }
        return true;
    }

    /**
     * Stand-in (not SDK API): the product disconnects, as when the aircraft is switched off, and the
     * manager callback hears that there is no product. startConnectionToProduct() then connects a
     * new one.
     */
    public void disconnectProduct() {
        final DJIBaseProduct oldProduct;
        synchronized (this) {
            oldProduct = product;
            product = null;
        }
        final DJISDKManagerCallback managerCallback = callback;
        if (oldProduct != null) {
            oldProduct.disconnect();
            if (managerCallback != null) {
                DJIBaseComponent.post(new Runnable() {
                    @Override
                    public void run() {
                        managerCallback.onProductChanged(oldProduct, null);
                    }
                }, 0);
            }
        }
    }

    /** The connected product, or null before {@link #startConnectionToProduct()}. */
    public DJIBaseProduct getDJIProduct() {
        return product;
    }
}
