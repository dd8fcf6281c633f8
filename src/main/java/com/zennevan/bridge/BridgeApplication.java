package com.zennevan.bridge;

import android.app.Application;

/**
 * Starts the secure bridge when Android creates the app.
 */
public final class BridgeApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SecureBridge.start();
    }
}
