/*
 * Stand-in for the drone SDK's dji.sdk.sdkmanager.DJISDKManager (signatures of dji-sdk-provided
 * 4.16.4): registerApp registers at once (there is no registration server and no app key to check
 * here); startConnectionToProduct connects a new simulated aircraft (standin.SimulatedAircraft)
 * and stopConnectionToProduct disconnects it. The SDKManagerCallback hears of each on the main
 * looper. A new registerApp drops the connection of the one before.
 */
package dji.sdk.sdkmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import dji.common.error.DJIError;
import dji.common.error.DJISDKError;
import dji.sdk.base.BaseProduct;
import standin.SimulatedAircraft;

public class DJISDKManager {
    private static DJISDKManager instance;

    private SDKManagerCallback callback;
    private boolean registered;
    private volatile SimulatedAircraft connected;

    private DJISDKManager() {
    }

    public static synchronized DJISDKManager getInstance() {
        if (instance == null) {
            instance = new DJISDKManager();
        }
        return instance;
    }

    public void registerApp(Context context, SDKManagerCallback callback) {
        post(() -> {
            if (connected != null) {
                connected.disconnect();
                connected = null;
            }
            this.callback = callback;
            registered = true;
            callback.onRegister(DJISDKError.REGISTRATION_SUCCESS);
        });
    }

    /** False before registration; otherwise the connection is made on the main looper. */
    public boolean startConnectionToProduct() {
        if (!registered) {
            return false;
        }
        post(() -> {
            if (connected == null) {
                connected = new SimulatedAircraft();
                connected.connect();
                callback.onProductConnect(connected.aircraft);
            }
        });
        return true;
    }

    public void stopConnectionToProduct() {
        post(() -> {
            if (connected != null) {
                connected.disconnect();
                connected = null;
                callback.onProductDisconnect();
            }
        });
    }

    public BaseProduct getProduct() {
        SimulatedAircraft aircraft = connected;
        return aircraft == null ? null : aircraft.aircraft;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface SDKManagerCallback {
        void onRegister(DJIError error);

        void onProductDisconnect();

        void onProductConnect(BaseProduct product);
    }
}
