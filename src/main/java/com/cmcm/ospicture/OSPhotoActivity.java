/*
 * Runs the camera screen: a CameraPreview is placed in a frame layout, with buttons for flash
 * mode, switching cameras, opening the gallery and taking a picture. On creation it asks for
 * camera and storage permissions if the camera one is missing. While resumed, an orientation
 * listener snaps the device angle to a right angle and hands it to the preview, and a short tap on
 * the screen moves a focus square and asks the preview to focus there. An image returned from
 * another activity, taken from its data extra or its URI, is passed to the blur editor.
 */
package com.cmcm.ospicture;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.cmcm.ospicture.util.AndroidUtils;
import com.cmcm.ospicture.util.Analytics;
import com.cmcm.ospicture.util.BitmapUtils;
import com.cmcm.ospicture.util.PhotoLog;
import com.cmcm.ospicture.camera.CameraPreview;
import com.cmcm.ospicture.camera.CameraPreview.FlashMode;
import com.cmcm.ospicture.camera.SquareView;
import com.cmcm.ospicture.photoblur.PhotoBlurAndContourEditorActivity;
import com.cmcm.ospicture.view.AlbumsView;

public class OSPhotoActivity extends AppBaseActivity implements View.OnClickListener {

    private static final String TAG = OSPhotoActivity.class.getSimpleName();
    private CameraPreview cameraPreview;
    DeviceOrientationListener orientationListener;
    private FrameLayout previewContainer;
    private ImageView flashlightButton;
    private ImageView switchButton;
    private AlbumsView albumView;
    private ImageView captureButton;
    /**
     * Hold the ACTION_DOWN position that onTouchEvent compares with the ACTION_UP position to tell
     * a tap from a drag.
     */
    int downX, downY = 0;
    private SquareView squareView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_os_photo);
        // Must exist before findViews, which adds it to the container and reads its flash mode for
        // the icon.
        cameraPreview = new CameraPreview(this);

        findViews();
        setUpListeners();
        // Only the camera permission is checked, but all three are requested together under code
        // 10, which onRequestPermissionsResult matches.
        if (!AndroidUtils.checkPermission(Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only grantResults[0], the camera entry, is examined, and an empty result array also
            // causes a new request.
            case 10: {
                // keep asking until the camera permission is granted, unless it was denied for good
                if (grantResults.length <= 0
                        || (grantResults[0] != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 10);

                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    private void setUpListeners() {
        flashlightButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        albumView.setOnClickListener(this);
        captureButton.setOnClickListener(this);

        // Created here but only enabled in onResume, which reads this field and so depends on it
        // being set first.
        orientationListener = new DeviceOrientationListener(OSPhotoActivity.this,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void updateFlashIcon() {
        // The off icon is also what any mode other than ON or AUTO ends up showing.
        int resId = R.mipmap.ic_flash_off;
        FlashMode latestMode = cameraPreview.getFlashMode();
        if (FlashMode.ON == latestMode) {
            resId = R.mipmap.ic_flash_on;
        } else if (FlashMode.OFF == latestMode) {
            // keep the default "off" icon
        } else if (FlashMode.AUTO == latestMode) {
            resId = R.mipmap.ic_flash_auto;
        }
        flashlightButton.setImageResource(resId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the flash button is invisible, which onClick sets when toggleCamera returns true,
        // taps do not trigger focus.
        if (isFlashlightHidden()) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                int currentX = (int) event.getX();
                int currentY = (int) event.getY();

                // treat as a tap only if the finger barely moved
                if (Math.abs(currentX - downX) < 11 && Math.abs(currentY - downY) < 11) {
                    squareView.setCenter((int) event.getX(), (int) event.getY());
                    squareView.show();
                    cameraPreview.touchFocus(event);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        // Enabled only when the sensor can report orientation, while onPause disables it either
        // way.
        if (this.orientationListener.canDetectOrientation()) {
            this.orientationListener.enable();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        this.orientationListener.disable();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void findViews() {
        previewContainer = (FrameLayout) findViewById(R.id.camera_preview);
        flashlightButton = (ImageView) findViewById(R.id.camera_flashlight);
        switchButton = (ImageView) findViewById(R.id.camera_switch);
        albumView = (AlbumsView) findViewById(R.id.photo_album);
        captureButton = (ImageView) findViewById(R.id.camera_capture);
        previewContainer.addView(cameraPreview);

        updateFlashIcon();

        squareView = (SquareView) findViewById(R.id.squareview);
    }

    @Override
    public void onClick(View view) {
        // Every button is ignored while the preview has no camera object.
        if (null != cameraPreview.camera) {
            switch (view.getId()) {
                case R.id.camera_flashlight:
                    FlashMode currentFlashMode = cameraPreview.getFlashMode();
                    // Each press moves ON to AUTO, AUTO to OFF and OFF to ON, and the icon is then
                    // refreshed from the mode the preview reports.
                    switch (currentFlashMode) {
                        case ON:
                            cameraPreview.setFlashMode(FlashMode.AUTO);
                            break;
                        case AUTO:
                            cameraPreview.setFlashMode(FlashMode.OFF);
                            break;
                        case OFF:
                            cameraPreview.setFlashMode(FlashMode.ON);
                            break;
                    }

                    updateFlashIcon();
                    break;
                case R.id.camera_switch:
                    // A true result hides the flash button, which also turns off tap focus in
                    // onTouchEvent.
                    if (cameraPreview.toggleCamera()) {
                        flashlightButton.setVisibility(View.INVISIBLE);
                    } else {
                        flashlightButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.photo_album:
                    cameraPreview.openGallery();
                    Analytics.logHomepageClick(this, "2");
                    break;
                case R.id.camera_capture:
                    cameraPreview.takePicture();
                    Analytics.logHomepageClick(this, "1");
                    break;
                default:
                    break;

            }
        }

    }

    private boolean isFlashlightHidden() {
        return View.INVISIBLE == flashlightButton.getVisibility();
    }


    public class DeviceOrientationListener extends OrientationEventListener {

        public DeviceOrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int degrees) {
            // Readings the sensor marks as unknown are ignored.
            if (degrees == ORIENTATION_UNKNOWN) return;

            int orientation = 0;
            // Angles snap to a right angle only within ten degrees of it, bounds excluded: 355
            // gives 0 and 85 gives 90, while 45 or exactly 80 returns and leaves the last
            // orientation sent in place.
            if (degrees > 350 || degrees < 10) {
                orientation = 0;
            } else if (degrees > 80 && degrees < 100) {
                orientation = 90;
            } else if (degrees > 170 && degrees < 190) {
                orientation = 180;
            } else if (degrees > 260 && degrees < 280) {
                orientation = 270;
            } else {
                return;
            }

            cameraPreview.setOrientation(orientation);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request and result codes are not checked; any result that carries an intent is
        // handled, and one without data is ignored.
        if (null != data) {
            Bundle extras = data.getExtras();
            Uri uri = data.getData();
            Bitmap bmp = null;

            if (null != extras) {
                // A bitmap in the data extra is preferred, and the URI is decoded only when there
                // is none.
                bmp = (Bitmap) extras.get("data");
            }
            if (null == bmp && null != uri) {
                bmp = BitmapUtils.decodeUri(uri);
            }
            if (null != bmp) {
                // The editor receives the bitmap; if neither the extra nor the URI gave one, a
                // format error toast is shown.
                PhotoBlurAndContourEditorActivity.launch(this, bmp);
            } else {
                PhotoLog.debug("DefineError", "Uri or data = null");
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.photo_format_err), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
