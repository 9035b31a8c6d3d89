package com.cmcm.ospicture;

import android.app.Application;
import android.content.Context;

import org.opencv.core.Core;

/**
 * The manifest's Application. Loads OpenCV's native library and the app's own JNI library at
 * start, before anything makes a Mat.
 */
public class OApplication extends Application {

    private static OApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        System.loadLibrary("ospicture");
    }

    public static OApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }
}
