package com.cmcm.ospicture.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cmcm.ospicture.photoblur.PhotoBlurAndContourEditorActivity;
import com.cmcm.ospicture.util.PhotoLog;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The camera screen's preview. The camera is opened when the surface is created and released
 * when it is destroyed, so camera stays null while there is no surface or no camera permission.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.getSimpleName();
    private static final int REQUEST_PICK_PHOTO = 1;

    public enum FlashMode {
        ON, OFF, AUTO
    }

    public Camera camera;
    private int cameraId = -1;
    private int displayOrientation;
    private FlashMode flashMode = FlashMode.OFF;
    // device orientation snapped to 0, 90, 180 or 270
    private int orientation;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera(cameraId == -1 ? findCamera(Camera.CameraInfo.CAMERA_FACING_BACK) : cameraId);
    }

    /**
     * The permission dialog covers the screen while the surface is made, so the camera can only
     * be opened once the screen has the focus back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus && camera == null && getHolder().getSurface().isValid()) {
            surfaceCreated(getHolder());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private static Camera.CameraInfo cameraInfo(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return info;
    }

    /**
     * The camera facing that way, or the first camera if none does.
     */
    private static int findCamera(int facing) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (cameraInfo(i).facing == facing) {
                return i;
            }
        }
        return 0;
    }

    private void openCamera(int id) {
        try {
            camera = Camera.open(id);
            cameraId = id;
            // the screen is portrait: turn the preview by the sensor's orientation
            Camera.CameraInfo info = cameraInfo(id);
            displayOrientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - info.orientation) % 360 : info.orientation;
            camera.setDisplayOrientation(displayOrientation);
            applyFlashMode();
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (RuntimeException | IOException e) {
            PhotoLog.error(TAG, "Failed to open camera " + id + ": " + e);
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public FlashMode getFlashMode() {
        return flashMode;
    }

    /**
     * The mode is kept for each camera that is opened later, and set on those with a flash.
     */
    public void setFlashMode(FlashMode mode) {
        flashMode = mode;
        applyFlashMode();
    }

    private void applyFlashMode() {
        Camera.Parameters parameters = camera.getParameters();
        String mode = flashMode == FlashMode.ON ? Camera.Parameters.FLASH_MODE_ON
                : flashMode == FlashMode.AUTO ? Camera.Parameters.FLASH_MODE_AUTO
                : Camera.Parameters.FLASH_MODE_OFF;
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported != null && supported.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * Opens the camera facing the other way. Returns true when that is the front camera, which has
     * no flash.
     */
    public boolean toggleCamera() {
        int facing = cameraInfo(cameraId).facing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        releaseCamera();
        openCamera(findCamera(facing));
        return cameraInfo(cameraId).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((Activity) getContext()).startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * The JPEG is turned upright for the device orientation at the time of the shot and opened in
     * the editor. A picture that doesn't decode opens nothing.
     */
    public void takePicture() {
        final int rotation = getPictureRotation();
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                camera.startPreview();
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    PhotoLog.error(TAG, "Picture can't be decoded");
                    return;
                }
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                }
                PhotoBlurAndContourEditorActivity.launch(getContext(), bitmap);
            }
        });
    }

    /**
     * Clockwise degrees from the sensor's picture to upright, as Camera.Parameters.setRotation
     * documents it.
     */
    private int getPictureRotation() {
        Camera.CameraInfo info = cameraInfo(cameraId);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - orientation + 360) % 360;
        }
        return (info.orientation + orientation) % 360;
    }

    /**
     * Focuses on the touched point, with a focus area where the camera takes one.
     */
    public void touchFocus(MotionEvent event) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            // focus areas run from -1000 to 1000 across the sensor, which the preview shows turned
            // by displayOrientation (and mirrored for the front camera)
            Matrix sensorToView = new Matrix();
            sensorToView.setScale(cameraInfo(cameraId).facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
            sensorToView.postRotate(displayOrientation);
            sensorToView.postScale(getWidth() / 2000f, getHeight() / 2000f);
            sensorToView.postTranslate(getWidth() / 2f, getHeight() / 2f);
            Matrix viewToSensor = new Matrix();
            sensorToView.invert(viewToSensor);
            float[] point = {event.getX(), event.getY()};
            viewToSensor.mapPoints(point);
            int x = (int) point[0];
            int y = (int) point[1];
            Rect area = new Rect(Math.max(x - 100, -1000), Math.max(y - 100, -1000),
                    Math.min(x + 100, 1000), Math.min(y + 100, 1000));
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
        }
        camera.cancelAutoFocus();
        camera.autoFocus(null);
    }
}
