/*
 * Bridges FaceBlurProcessor and native blur code. The blur wrappers pass each Mat's native address
 * to the native methods, and they hold the caller's callback in a static slot only while the
 * native call runs. Native code reports progress through postEventFromNative. That method forwards
 * an event only while the weak reference registered via nativeSetup still resolves and a callback
 * is set. The slot is shared, so events reach whichever callback the most recent blur call
 * installed.
 */
package com.cmcm.ospicture.photoblur;

import com.cmcm.ospicture.photoblur.FaceBlurProcessor.BlurCallback;
import com.cmcm.ospicture.util.PhotoLog;

import java.lang.ref.WeakReference;

import org.opencv.core.Mat;

/**
 * JNI helper class
 */
public class OpenCVHelper {
    private static final String TAG = OpenCVHelper.class.getSimpleName();
    /**
     * Set on entry to a blur wrapper and nulled after it returns. A null value means incoming
     * events are dropped.
     */
    private static BlurCallback sCurrentCallback;

    public static native void nativeSetup(Object weak_this);

    public static native boolean nativeBlurWithMask(long srcMat, long dstMat, long maskMat, int blurLevel);

    /**
     * Blur the found faces.
     *
     * @param cascadeXml OpenCV cascade filename.
     * @param srcMat Input image.
     * @param dstMat Output image.
     * @param maskMat Mask image.
     */
    public static native boolean nativeBlurWithoutMask(String cascadeXml, long srcMat, long dstMat,
                                                       long maskMat, int blurLevel);

    public static boolean blurWithMask(Mat srcMat, Mat dstMat, Mat maskMat, int blurLevel, BlurCallback callback) {
        sCurrentCallback = callback;
        // getNativeObjAddr passes pointers to the Mats' native data, so native code reads and
        // writes the same Mats the caller holds, including the output dstMat.
        boolean result = nativeBlurWithMask(srcMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), maskMat.getNativeObjAddr(), blurLevel);
        // Cleared once the native call returns, so events arriving afterwards are not delivered.
        sCurrentCallback = null;
        return result;
    }

    public static boolean blurWithoutMask(String cascadeXml, Mat srcMat, Mat dstMat, Mat maskMat, int blurLevel, BlurCallback callback) {
        sCurrentCallback = callback;
        boolean result = nativeBlurWithoutMask(cascadeXml, srcMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), maskMat.getNativeObjAddr(), blurLevel);
        sCurrentCallback = null;
        return result;
    }

    /**
     * Called from native code
     * @param weak_objref weak reference to the processor
     * @param what progressData category
     * @param progressDataObj progressData object
     */
    @SuppressWarnings({"unused", "unchecked"})
    public static void postEventFromNative(Object weak_objref, int what, Object progressDataObj) {
        PhotoLog.debugFormat(TAG, "postEventFromNative with step=%d", what);
        // Forwarding needs a non-null reference, a processor that has not been collected, and a
        // blur in progress. If any of these is missing, the event is only logged.
        if (weak_objref != null) {
            WeakReference weak_this = (WeakReference) weak_objref;
            FaceBlurProcessor processor = (FaceBlurProcessor) weak_this.get();
            if (processor != null && sCurrentCallback != null) {
                sCurrentCallback.onEvent(what, progressDataObj);
            }
        }
    }
}
