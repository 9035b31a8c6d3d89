/*
 * Sends analytics events to the Facebook App Events logger: each log* helper builds a small string
 * map under a fixed event name and hands it to logEvent, which copies it into a Bundle.
 */
package com.cmcm.ospicture.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.facebook.appevents.AppEventsLogger;

import java.util.Map;

public class Analytics {

    /**
     * A new AppEventsLogger is made on each call from the given context; a null map throws
     * NullPointerException at entrySet.
     */
    public static void logEvent(Context context, String eventName, Map<String, String> map) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle parameters = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Every value goes in as a string, so numeric data such as processing time arrives as
            // text.
            parameters.putString(entry.getKey(), entry.getValue());
        }
        logger.logEvent(eventName, parameters);
    }
    public static void logHomepageClick(Context context, String type){
        Map<String, String> map = new ArrayMap<>();
        map.put("action", type);
        logEvent(context, "phocus_homepage_click", map);
    }
    public static void logPhotoViewClick(Context context, String type){
        Map<String, String> map = new ArrayMap<>();
        map.put("action", type);
        logEvent(context, "phocus_photoview_click", map);
    }
    public static void logPhotoEditClick(Context context, String type){
        Map<String, String> map = new ArrayMap<>();
        map.put("action", type);
        logEvent(context, "phocus_photoedit_click", map);
    }
    public static void logPhotoBlurClick(Context context, String type, String result){
        Map<String, String> map = new ArrayMap<>();
        map.put("action", type);
        // A null or empty result leaves the key out entirely rather than sending an empty value.
        if (!TextUtils.isEmpty(result)){
            map.put("result", result);
        }
        logEvent(context, "phocus_photoblur_click", map);
    }
    public static void logThirdShareClick(Context context, String type){
        Map<String, String> map = new ArrayMap<>();
        // Share events use the key "way", not "action" as the click events do.
        map.put("way", type);
        logEvent(context, "phocus_thirdshare_click", map);
    }
    public static void logPhotoProcessTime(Context context, String processTime, String type){
        Map<String, String> map = new ArrayMap<>();
        // processTime is passed through as given; its unit is whatever the caller formatted.
        map.put("processtime", processTime);
        map.put("location", type);
        logEvent(context, "phocus_photoprocess_time", map);
    }
}
