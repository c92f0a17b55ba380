/*
 * The app's Application. At start it hands its context to AppContext, registers the app with the
 * drone SDK and, once registration succeeds, starts the connection to the product. The connected
 * product is kept for getCurrentProduct(), which the drone controller and the settings pages read,
 * and every connect or disconnect is announced with the "dji_sdk_connection_change" broadcast that
 * the drone controller listens for.
 */
package com.nortevo.maven;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import app.util.AppContext;
import dji.common.error.DJIError;
import dji.common.error.DJISDKError;
import dji.sdk.base.BaseProduct;
import dji.sdk.sdkmanager.DJISDKManager;

public class SdkApplication extends Application {
    public static final String FLAG_CONNECTION_CHANGE = "dji_sdk_connection_change";

    /** Null until a product connects and again after it disconnects. */
    private static volatile BaseProduct product;

    public static BaseProduct getCurrentProduct() {
        return product;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        product = null;
        DJISDKManager.getInstance().registerApp(this, new DJISDKManager.SDKManagerCallback() {
            @Override
            public void onRegister(DJIError djiError) {
                if (djiError == DJISDKError.REGISTRATION_SUCCESS) {
                    DJISDKManager.getInstance().startConnectionToProduct();
                } else {
                    Log.e("SdkApplication", "registration failed: " + djiError.getDescription());
                }
            }

            @Override
            public void onProductDisconnect() {
                product = null;
                notifyStatusChange();
            }

            @Override
            public void onProductConnect(BaseProduct baseProduct) {
                product = baseProduct;
                notifyStatusChange();
            }
        });
    }

    private void notifyStatusChange() {
        sendBroadcast(new Intent(FLAG_CONNECTION_CHANGE));
    }
}
