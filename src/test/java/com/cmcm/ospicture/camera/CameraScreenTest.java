/*
 * Robolectric tests of the camera screen, OSPhotoActivity, that drive its buttons and touches and
 * then check the CameraPreview, the camera parameters, started intents and logged analytics. setUp
 * registers a back camera at id 0 with sensor orientation 0 and a front camera at id 1 with 270
 * before each test. start grants the camera permission, builds the activity and takes the preview
 * as the first child of the camera_preview frame. With openCamera set, it calls surfaceCreated
 * itself, which opens the back camera. Pictures reach the editor through BlurPhotoHolder, whose
 * source bitmap assertEditorOpenedWith reads.
 */
package com.cmcm.ospicture.camera;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static android.hardware.Camera.Parameters.*;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cmcm.ospicture.BlurPhotoHolder;
import com.cmcm.ospicture.OSPhotoActivity;
import com.cmcm.ospicture.R;
import com.cmcm.ospicture.photoblur.PhotoBlurAndContourEditorActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /**
     * The permissions the screen asks for, in this order: assertAskedForPermissions compares the
     * request with them as an array, and answerPermissions pairs their names with results by
     * index, so the camera result comes first.
     */
    private static final String[] PERMS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Hands the JPEG callback {@link #jpeg}, or the stock empty bytes while it is null. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, so a test sets it before clicking capture; nothing here clears it, so a test
         * using this shadow sets it, null included, before the first capture.
         */
        static byte[] jpeg;
        @RealObject Camera real;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback cb) {
            // Null falls back to ShadowCamera, whose bytes don't decode, so CameraPreview logs the
            // failure and opens no editor.
            if (jpeg == null) super.takePicture(s, raw, cb);
            else cb.onPictureTaken(jpeg, real);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private OSPhotoActivity activity;
    private CameraPreview preview;

    @Before
    public void setUp() {
        ShadowCamera.addCameraInfo(0, info(CAMERA_FACING_BACK, 0));
        ShadowCamera.addCameraInfo(1, info(CAMERA_FACING_FRONT, 270));
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /**
     * Grants only CAMERA, so both storage permissions stay denied. Without openCamera the camera
     * stays null until the test calls surfaceCreated, which lets a test change a camera's info
     * first.
     */
    private void start(boolean openCamera) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(OSPhotoActivity.class).setup().get();
        // The cast fails if the activity put anything but the CameraPreview first in that frame.
        preview = (CameraPreview) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        if (openCamera) preview.surfaceCreated(preview.getHolder());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void touch(float x, float y, float upX, float upY) {
        activity.onTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, x, y, 0));
        // Down and up take separate points, so a test can make the finger move between them.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, ACTION_UP, upX, upY, 0));
    }

    private void assertFlash(String mode, int iconRes) {
        // Reads the mode back from the camera, so this checks what applyFlashMode set on it and
        // not only the preview's own field.
        assertEquals(mode, preview.camera.getParameters().getFlashMode());
        ImageView icon = activity.findViewById(R.id.camera_flashlight);
        assertEquals(iconRes, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private Bitmap assertEditorOpenedWith(int width, int height) {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next editor
        // start once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoBlurAndContourEditorActivity.class.getName(), next.getComponent().getClassName());
        Bitmap source = BlurPhotoHolder.getInstance().getSourceBitmap();
        // Width and height are compared as one string so that a failure shows both.
        assertEquals(width + "x" + height, source.getWidth() + "x" + source.getHeight());
        return source;
    }

    private static void assertDark(boolean dark, Bitmap bitmap, int x, int y) {
        // JPEG compression shifts colors slightly, so a pixel counts as dark by its red channel
        // against the midpoint rather than by an exact value.
        assertEquals(dark, Color.red(bitmap.getPixel(x, y)) < 128);
    }

    private static boolean logged(String text) {
        // Analytics events are read from the log under the AppEventsLogger tag; a match only needs
        // the message to end with the text.
        return ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(item -> item.msg.endsWith(text));
    }

    /** Answers the permission dialog as the system does, through Activity.dispatchActivityResult. */
    private void answerPermissions(int camera) {
        int denied = PackageManager.PERMISSION_DENIED;
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{camera, denied, denied});
        // The who string is the framework's prefix for permission answers, so
        // dispatchActivityResult hands the results to onRequestPermissionsResult with request code
        // 10, as a real dialog would. Only the camera result varies; the two storage permissions
        // are answered denied every time.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                from(String.class, "@android:requestPermissions:"), from(int.class, 10),
                from(int.class, Activity.RESULT_OK), from(Intent.class, answer), from(String.class, "test"));
    }

    private ShadowActivity.PermissionsRequest assertAskedForPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 10 is the one answerPermissions replies to.
        assertEquals(10, request.requestCode);
        assertArrayEquals(PERMS, request.requestedPermissions);
        return request;
    }

    @Test
    public void asksForCameraPermissionUntilGrantedOrDeniedForGood() {
        // No permission is granted here, so the screen asks as soon as it is set up.
        activity = Robolectric.buildActivity(OSPhotoActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = assertAskedForPermissions();
        // With the rationale shown, a denial leaves the user askable, so the screen asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        ShadowActivity.PermissionsRequest again = assertAskedForPermissions();
        // A new request object shows that a second request was made, not the first one seen again.
        assertNotSame(first, again);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        // Once the camera is granted, no further request follows.
        assertSame(again, shadowOf(activity).getLastRequestedPermission());

        // denied for good: the system answers at once, and asking again would never end
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertSame(again, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void flashButtonCyclesFlashModeAndIcon() {
        // The camera is not opened yet, so the first click finds camera null; the icon still reads
        // off afterwards.
        start(false);
        click(R.id.camera_flashlight);
        ImageView icon = activity.findViewById(R.id.camera_flashlight);
        assertEquals(R.mipmap.ic_flash_off, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Once the camera opens, the mode on it is off, and each click then moves off, on, auto
        // and back to off, with the icon following.
        preview.surfaceCreated(preview.getHolder());
        assertFlash(FLASH_MODE_OFF, R.mipmap.ic_flash_off);
        click(R.id.camera_flashlight);
        assertFlash(FLASH_MODE_ON, R.mipmap.ic_flash_on);
        click(R.id.camera_flashlight);
        assertFlash(FLASH_MODE_AUTO, R.mipmap.ic_flash_auto);
        click(R.id.camera_flashlight);
        assertFlash(FLASH_MODE_OFF, R.mipmap.ic_flash_off);
    }

    @Test
    public void switchButtonTogglesFrontAndBackCamera() {
        // Camera 1 is the front camera registered in setUp.
        start(true);
        click(R.id.camera_switch);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front camera has no flash, so its button is hidden.
        assertEquals(View.INVISIBLE, visibility(R.id.camera_flashlight));
        // With the front camera, a tap requests no autofocus and shows no square.
        touch(100, 100, 100, 100);
        assertFalse(shadowOf(preview.camera).hasRequestedAutoFocus());
        assertEquals(View.INVISIBLE, visibility(R.id.squareview));

        click(R.id.camera_switch);
        // Switching back reopens id 0 and shows the flash button again.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, visibility(R.id.camera_flashlight));
    }

    @Test
    public void tapFocusesAroundTouchAndShowsSquareForOneSecond() {
        // start(false) leaves the camera closed, so id 0 can be re-registered at 90 before
        // surfaceCreated reads it; displayOrientation then becomes 90.
        start(false);
        // a sensor turned 90 degrees: the tap is turned back onto it
        ShadowCamera.addCameraInfo(0, info(CAMERA_FACING_BACK, 90));
        preview.surfaceCreated(preview.getHolder());
        Camera.Parameters params = preview.camera.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(params)).setMaxNumFocusAreas(1);

        // Down and up 11 px apart is not taken as a tap: no focus and no square.
        touch(100, 100, 100, 111);
        assertFalse(shadowOf(preview.camera).hasRequestedAutoFocus());
        assertEquals(View.INVISIBLE, visibility(R.id.squareview));

        // Worked tap: (w/4, 0) less the view center is (-w/4, -h/2). Scaled to the 2000-wide
        // sensor range that is (-500, -1000), and turned back by 90 degrees it is (-1000, 500).
        // The 200-wide box around it is clamped at -1000 on the left, giving (-1000, 400, -900,
        // 600).
        float x = preview.getWidth() / 4f;
        touch(x, 0, x, 0);
        assertEquals(View.VISIBLE, visibility(R.id.squareview));
        assertTrue(shadowOf(preview.camera).hasRequestedAutoFocus());
        List<Camera.Area> areas = preview.camera.getParameters().getFocusAreas();
        assertEquals(1, areas.size());
        assertEquals(new Rect(-1000, 400, -900, 600), areas.get(0).rect);

        // One second after the tap, SquareView has hidden itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, visibility(R.id.squareview));
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void captureOpensEditorWithPictureTurnedUpright() {
        // Reset, because the static field may still hold bytes from an earlier test.
        JpegCamera.jpeg = null;
        start(true);
        // The activity's orientation listener is fed 85 degrees; the capture results below match a
        // device orientation of 90.
        OrientationEventListener listener = ReflectionHelpers.getField(activity, "orientationListener");
        listener.onOrientationChanged(85);

        // The first capture uses the stock bytes: nothing decodes, so no editor starts, yet the
        // click is still logged.
        click(R.id.camera_capture);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(logged("_homepage_click action=1"));

        // A 40x20 picture whose left half is black, since a default Paint fills black, and whose
        // right half is white.
        Bitmap leftDark = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        leftDark.eraseColor(Color.WHITE);
        new Canvas(leftDark).drawRect(0, 0, 20, 20, new Paint());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        leftDark.compress(Bitmap.CompressFormat.JPEG, 95, out);
        JpegCamera.jpeg = out.toByteArray();

        // Back camera, sensor 0, device 90: rotation (0 + 90) % 360 = 90 clockwise, so 40x20
        // becomes 20x40 with the dark half on top.
        click(R.id.camera_capture);
        Bitmap back = assertEditorOpenedWith(20, 40);
        assertDark(true, back, 10, 5);
        assertDark(false, back, 10, 35);

        click(R.id.camera_switch);
        // ShadowCamera.setDisplayOrientation overwrites the stored sensor orientation; restore it
        ShadowCamera.addCameraInfo(1, info(CAMERA_FACING_FRONT, 270));
        // Front camera, sensor 270, device 90: rotation (270 - 90 + 360) % 360 = 180, so the size
        // stays 40x20 and the dark half moves to the right.
        click(R.id.camera_capture);
        Bitmap front = assertEditorOpenedWith(40, 20);
        assertDark(false, front, 5, 10);
        assertDark(true, front, 35, 10);
    }

    @Test
    public void galleryPickOpensEditorOrShowsFormatError() throws Exception {
        start(true);
        // The gallery button starts a pick for a result rather than opening the editor.
        click(R.id.photo_album);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertTrue(logged("_homepage_click action=2"));
        // Clearing the pick means later getNextStartedActivity calls see only editor starts.
        shadowOf(activity).clearNextStartedActivities();

        // The pick result carries the file Uri of the test's 256x256 JPEG.
        Uri uri = Uri.fromFile(new File(getClass().getResource("/astronaut.jpg").toURI()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEditorOpenedWith(256, 256);

        // With a data bitmap in the result, the editor gets that 30x10 bitmap rather than the
        // picture behind the Uri.
        Bitmap thumbnail = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(uri).putExtra("data", thumbnail));
        assertEditorOpenedWith(30, 10);

        // A result with neither Uri nor bitmap opens nothing and shows the format error toast.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.photo_format_err), ShadowToast.getTextOfLatestToast());
    }
}
