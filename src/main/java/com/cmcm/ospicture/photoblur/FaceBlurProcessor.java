/*
 * A lazily created singleton that blurs faces in the Mats held by BlurPhotoHolder through
 * OpenCVHelper's native calls. The first getInstance() copies the face cascade resource into an
 * app-private file, then registers a weak reference to itself with native code.
 * OpenCVHelper.postEventFromNative resolves that reference before it forwards progress events.
 * blurWithoutMask also hands native code the cascade file path, while blurWithMask omits it. Both
 * clamp the level to 0..3 and pass the caller's callback for the length of the call.
 */
package com.cmcm.ospicture.photoblur;

import android.content.Context;
import android.util.Log;

import com.cmcm.ospicture.BlurPhotoHolder;
import com.cmcm.ospicture.OApplication;
import com.cmcm.ospicture.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class FaceBlurProcessor {
    private static final String CLASS_NAME = FaceBlurProcessor.class.getName();

    private File cascadeFile;
    /**
     * The cascade is copied before native setup, so cascadeFile is assigned before the instance is
     * published.
     */
    private FaceBlurProcessor() {
        copyCascadeFile();
        setupNative();
    }

    /**
     * Holder idiom: INSTANCE is built when InstanceHolder is first initialized, which happens on
     * the first getInstance() call. JVM class initialization runs the constructor once, even when
     * threads race.
     */
    private static class InstanceHolder {
        public static FaceBlurProcessor INSTANCE = new FaceBlurProcessor();
    }

    public static FaceBlurProcessor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void setupNative() {
        // Native code gets only a weak reference. Events are therefore dropped once the processor
        // is unreachable, rather than keeping it alive.
        OpenCVHelper.nativeSetup(new WeakReference<FaceBlurProcessor>(this));
    }

    /**
     * Copies the raw resource to a file because native code receives the cascade as a file path.
     * An IOException is logged and the partial file deleted, so construction still completes and a
     * blur without mask fails.
     */
    void copyCascadeFile() {

        try {
            // load cascade file from application resources
            InputStream is = OApplication.getInstance().getResources().openRawResource(R.raw.lbpcascade_frontalface);
            File cascadeDir = OApplication.getInstance().getDir("cascade", Context.MODE_PRIVATE);
            // The same file name is overwritten each time the processor is constructed.
            cascadeFile = new File(cascadeDir, "lbpcascade_frontalface.xml");
            FileOutputStream os = new FileOutputStream(cascadeFile);

            byte[] buffer = new byte[4096];
            int bytesRead;
            // Copies in 4 KB chunks until read signals end of stream with -1.
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(CLASS_NAME, "Failed to load cascade. Exception thrown: " + e);
            cascadeFile.delete();
        }
    }


    /**
     * Keeps the blur level within 0..3. For example, -2 becomes 0, 7 becomes 3, and 2 is
     * unchanged.
     */
    public static int clampLevel(int level) {
        if (level < 0) {
            level = 0;
        } else if (level > 3) {
            level = 3;
        }
        return level;
    }

    /**
     * Blurs using the mask Mat already stored in BlurPhotoHolder and returns the native result.
     */
    public boolean blurWithMask(int blurLevel, BlurCallback callback) {
        return OpenCVHelper.blurWithMask(BlurPhotoHolder.getInstance().getSourceMat(),
                BlurPhotoHolder.getInstance().getBlurResultMat(),
                BlurPhotoHolder.getInstance().getBlurMaskMat(), clampLevel(blurLevel), callback);
    }

    public boolean blurWithoutMask(int blurLevel, BlurCallback callback) {

        // Gives native code the absolute path of the copied cascade file together with the same
        // three holder Mats.
        return OpenCVHelper.blurWithoutMask(cascadeFile.getAbsolutePath(), BlurPhotoHolder.getInstance().getSourceMat(),
                BlurPhotoHolder.getInstance().getBlurResultMat(),
                BlurPhotoHolder.getInstance().getBlurMaskMat(), clampLevel(blurLevel), callback);
    }

    /**
     * Receives events that native code raises during a blur call. what is the event category and
     * data is its payload, both forwarded unchanged by OpenCVHelper.
     */
    public interface BlurCallback {
        void onEvent(int what, Object data);
    }
}
