/*
 * Robolectric tests of the blur editor, opened as the camera screen opens it. open keeps an
 * immutable copy of the photo as the baseline, builds OSPhotoActivity, launches the editor with
 * the photo and builds the editor from the intent that launch started. Blurring and saving can
 * finish after the click that starts them, so waitFor polls a condition, sleeping 10 ms and
 * running 10 ms of main looper each round, for up to 1000 rounds or about 10 s, and then asserts
 * it. change compares the baseline with the result bitmap that BlurPhotoHolder holds, over the
 * fixed regions FACE, BACKGROUND and FLAG.
 */
package com.cmcm.ospicture.photoblur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cmcm.ospicture.BlurPhotoHolder;
import com.cmcm.ospicture.OSPhotoActivity;
import com.cmcm.ospicture.R;
import com.cmcm.ospicture.share.ShareActivity;
import com.cmcm.ospicture.storage.PhotoSaver;
import com.cmcm.ospicture.util.ThreadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

/**
 * The editor as the camera screen opens it, on a 256x256 portrait whose face lies around
 * (86..138, 36..90).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Lies inside the face region given above, so automatic blur must change it.
     */
    private static final Rect FACE = new Rect(98, 48, 126, 78);
    /**
     * The top-right corner, away from the face; no edit here is expected to touch it.
     */
    private static final Rect BACKGROUND = new Rect(200, 0, 256, 30);
    /**
     * A strip outside the face region, used for painting blur by hand.
     */
    private static final Rect FLAG = new Rect(12, 124, 38, 136);

    private ActivityController<PhotoBlurAndContourEditorActivity> controller;
    private PhotoBlurAndContourEditorActivity editor;
    private Bitmap source;

    private static Bitmap astronaut() {
        return BitmapFactory.decodeStream(EditorTest.class.getResourceAsStream("/astronaut.jpg"));
    }

    private void open(Bitmap photo) {
        // Copied before the launch, so the baseline stays the photo as handed in, whatever the
        // editor does with its own bitmap.
        source = photo.copy(photo.getConfig(), false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        OSPhotoActivity home = Robolectric.buildActivity(OSPhotoActivity.class).setup().get();
        // launch reports whether it started the editor.
        assertTrue(PhotoBlurAndContourEditorActivity.launch(home, photo));
        controller = Robolectric.buildActivity(PhotoBlurAndContourEditorActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        editor = controller.get();
        // Runs the main-thread work that setup posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Asserting after the loop makes a condition that never holds fail the test instead of
        // passing silently after the timeout.
        assertTrue(done.getAsBoolean());
    }

    private View view(int id) {
        return editor.findViewById(id);
    }

    private void click(int id) throws InterruptedException {
        view(id).performClick();
        // Returns once the loading view is not visible, so for a click that never shows it this
        // returns at once.
        waitFor(() -> view(R.id.loading_view).getVisibility() != View.VISIBLE);
    }

    /** Mean difference per channel between the photo and the result inside r. */
    private double change(Bitmap result, Rect r) {
        long sum = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int a = source.getPixel(x, y), b = result.getPixel(x, y);
                sum += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                        + Math.abs(Color.blue(a) - Color.blue(b));
            }
        }
        // Divides by three channels times the pixel count: FACE is 28 by 30, so its sum is divided
        // by 2520. A result of 0 means every pixel in r is unchanged.
        return sum / (3.0 * r.width() * r.height());
    }

    private Bitmap result() {
        return BlurPhotoHolder.getInstance().getResultBitmap();
    }

    private boolean analytics(String event) {
        return ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(l -> l.msg.endsWith(event));
    }

    private void openAstronaut() throws InterruptedException {
        // The editor is ready once the preview actions show.
        open(astronaut());
        waitFor(() -> view(R.id.blur_preview_actions).getVisibility() == View.VISIBLE);
    }

    @Test
    public void autoBlurHidesFacesOnly() throws Exception {
        open(astronaut());
        // The wake lock is held while the first blur is pending and released by the time the
        // actions show.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitFor(() -> view(R.id.blur_preview_actions).getVisibility() == View.VISIBLE);

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The face changes by more than 8 on average, and the corner not at all.
        assertTrue(change(result(), FACE) > 8);
        assertEquals(0, change(result(), BACKGROUND), 0);
        // The shown drawable holds the holder's result bitmap itself.
        assertEquals(result(), ((android.graphics.drawable.BitmapDrawable)
                ((ImageView) view(R.id.image_blur_result)).getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, view(R.id.face_detect_fail_prompt).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.scan_ui).getVisibility());
        View faces = view(R.id.face_rects_view);
        // Draws the face-box view into a blank bitmap; anything drawn makes it differ from an
        // all-transparent one.
        Bitmap boxes = Bitmap.createBitmap(faces.getWidth(), faces.getHeight(), Bitmap.Config.ARGB_8888);
        faces.draw(new Canvas(boxes));
        assertFalse(boxes.sameAs(Bitmap.createBitmap(boxes.getWidth(), boxes.getHeight(), Bitmap.Config.ARGB_8888)));
        // boxes set after a set of none replace the first ones, whose frame is wiped
        Rect face = ((Rect[]) ReflectionHelpers.getField(faces, "rects"))[0];
        // Just inside the left edge of the first box, at its middle, the frame is drawn.
        assertTrue(Color.alpha(boxes.getPixel(face.left + 1, face.centerY())) > 0);
        ((FaceRectsView) faces).setRects(null);
        ((FaceRectsView) faces).setRects(new Rect[]{new Rect(0, 0, 20, 20)});
        boxes.eraseColor(Color.TRANSPARENT);
        faces.draw(new Canvas(boxes));
        assertEquals(0, Color.alpha(boxes.getPixel(face.left + 1, face.centerY())));
        // The processing time is logged with location=1.
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(
                l -> l.msg.contains("_photoprocess_time ") && l.msg.endsWith("location=1")));
    }

    @Test
    public void turningScreenDuringBlurKeepsPhotoAndFreesWakeLock() throws Exception {
        // No permits: the task posted below blocks on acquire until the finally block releases
        // one, so the background thread stays busy while the editor is recreated.
        Semaphore blurThread = new Semaphore(0);
        ThreadUtils.post(ThreadUtils.THREAD_BACKGROUND, blurThread::acquireUninterruptibly);
        PowerManager.WakeLock lock;
        try {
            open(astronaut());
            lock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(lock.isHeld());
            // The recreate stands in for turning the screen while the blur is pending.
            editor = controller.recreate().get();
        } finally {
            // Released in finally, so a failed assertion doesn't leave the background thread
            // blocked for later tests.
            blurThread.release();
        }
        // The lock taken by the first instance is freed by the recreate.
        assertFalse(lock.isHeld());
        waitFor(() -> view(R.id.blur_preview_actions).getVisibility() == View.VISIBLE);
        // The new instance still produces a blurred face.
        assertTrue(change(result(), FACE) > 8);
    }

    @Test
    public void photoWithoutFaceShowsPrompt() throws Exception {
        // A plain gray 120x160 bitmap has no face to find.
        Bitmap plain = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.GRAY);
        open(plain);
        waitFor(() -> view(R.id.blur_preview_actions).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, view(R.id.face_detect_fail_prompt).getVisibility());
        // With no face found, the result equals the photo.
        assertTrue(result().sameAs(source));
    }

    @Test
    public void blurWithoutCascadeFails() throws Exception {
        // The singleton's cascade file, read by reflection and deleted so the blur can't load it.
        File cascade = ReflectionHelpers.getField(FaceBlurProcessor.getInstance(), "cascadeFile");
        assertTrue(cascade.delete());
        try {
            openAstronaut();
            assertEquals(editor.getString(R.string.blur_failed), ShadowToast.getTextOfLatestToast());
            assertNull(((ImageView) view(R.id.image_blur_result)).getDrawable());
        } finally {
            // Restores the file so later tests find it again.
            FaceBlurProcessor.getInstance().copyCascadeFile();
        }
    }

    @Test
    public void levelsBlurMoreAndBackRestores() throws Exception {
        openAstronaut();
        // A copy of the default result, to compare against after back.
        Bitmap before = result().copy(Bitmap.Config.ARGB_8888, false);
        click(R.id.start_blur_level_editor);
        assertEquals(View.VISIBLE, view(R.id.blur_level_edit_ui).getVisibility());

        // Mild to extreme in order; the moderate and extreme entries are the _text ids, clicked
        // like the others.
        int[] levels = {R.id.button_blur_level_mild, R.id.button_blur_level_moderate_text,
                R.id.button_blur_level_severe, R.id.button_blur_level_extreme_text};
        double last = 0;
        for (int level : levels) {
            click(level);
            double now = change(result(), FACE);
            // Each level changes the face more than the one before, and never the background.
            assertTrue(now > last);
            assertEquals(0, change(result(), BACKGROUND), 0);
            last = now;
        }
        // After the extreme level, the extreme button shows its clicked icon.
        assertEquals(R.mipmap.ic_extreme_click, shadowOf(((ImageView)
                view(R.id.button_blur_level_extreme)).getDrawable()).getCreatedFromResId());

        click(R.id.back_of_blur_level_edit_ui);
        // Back restores the result bit for bit and returns to the preview actions.
        assertTrue(result().sameAs(before));
        assertEquals(View.INVISIBLE, view(R.id.blur_level_edit_ui).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.blur_preview_actions).getVisibility());

        // done keeps the level: a later blur of the painted area uses it
        click(R.id.start_blur_level_editor);
        click(R.id.button_blur_level_extreme);
        click(R.id.blur_level_edit_done);
        assertTrue(analytics("_photoblur_click action=5 result=4"));
        Bitmap extreme = result().copy(Bitmap.Config.ARGB_8888, false);
        click(R.id.start_blur_area_editor);
        stroke(FLAG.left, FLAG.centerY(), FLAG.right, FLAG.centerY());
        click(R.id.edit_done);
        // After FLAG is painted and done, FACE keeps the extreme blur's change to within 1.
        assertEquals(change(extreme, FACE), change(result(), FACE), 1);
    }

    private void stroke(int x0, int y0, int x1, int y1) {
        stroke(x0, y0, x1, y1, 10);
    }

    /** Drags the pen across the photo in the given number of steps, from and to photo pixels. */
    private void stroke(int x0, int y0, int x1, int y1, int steps) {
        View area = view(R.id.blur_area_editor);
        // A fit-center mapping from photo pixels to the view: scale is the smaller ratio and the
        // photo is centered. For example, a 1080x1500 view and a 256x256 photo give scale 4.21875,
        // left 0 and top 210.
        float scale = Math.min(area.getWidth() / (float) source.getWidth(),
                area.getHeight() / (float) source.getHeight());
        float left = (area.getWidth() - scale * source.getWidth()) / 2;
        float top = (area.getHeight() - scale * source.getHeight()) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= steps; i++) {
            // Step 0 is down, the last step is up and the ones between are moves, so steps + 1
            // events, each 1 ms after the one before.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = left + scale * (x0 + (x1 - x0) * i / (float) steps);
            float y = top + scale * (y0 + (y1 - y0) * i / (float) steps);
            area.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
        }
        // the frame that a screen would draw next; Robolectric draws none
        area.draw(new Canvas(Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void paintedAreaBlursAndErasedFaceDoesNot() throws Exception {
        openAstronaut();
        click(R.id.start_blur_area_editor);
        assertEquals(View.VISIBLE, view(R.id.blur_area_edit_ui).getVisibility());
        SeekBar width = (SeekBar) view(R.id.seek_bar_for_paint_width);
        // Full width gives a 66 px pen preview.
        width.setProgress(100);
        View pen = view(R.id.circle_pen);
        assertEquals(66, ((android.graphics.drawable.BitmapDrawable) ((ImageView) pen).getDrawable())
                .getBitmap().getWidth());

        // slowly: each move stays within the 3 px touch slop of the one before
        stroke(FLAG.left, FLAG.centerY(), FLAG.right, FLAG.centerY(), 30);
        // Erase mode is on, and its button shows the clicked icon.
        click(R.id.button_erase);
        assertEquals(R.mipmap.ic_erase_click, shadowOf(((ImageView) view(R.id.button_erase))
                .getDrawable()).getCreatedFromResId());
        // An erase stroke from x 80 to 145 across the face's middle is wider than the face region
        // 86..138 and takes the automatic blur off it.
        stroke(80, FACE.centerY(), 145, FACE.centerY());
        click(R.id.edit_done);

        assertEquals(View.INVISIBLE, view(R.id.blur_area_edit_ui).getVisibility());
        assertTrue(change(result(), FLAG) > 8);
        assertEquals(0, change(result(), FACE), 0);
        assertEquals(0, change(result(), BACKGROUND), 0);
        assertTrue(analytics("_photoedit_click action=2"));
    }

    @Test
    public void backAsksBeforeDroppingEdit() throws Exception {
        openAstronaut();
        // Back with a finished blur asks first; the negative button keeps the editor open.
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(editor.isFinishing());
        controller.pause().stop().destroy();
        assertNull(BlurPhotoHolder.getInstance().getSourceBitmap());
    }

    @Test
    public void saveWritesJpegAndOpensShare() throws Exception {
        openAstronaut();
        // The folder PhotoSaver writes to, found as the parent of a new output file.
        File folder = PhotoSaver.createOutputFile(PhotoSaver.MEDIA_TYPE_IMAGE).getParentFile();
        assertTrue(folder.delete());
        assertTrue(folder.createNewFile()); // a file where the folder goes: the save fails
        // The save fails with the toast: nothing starts, and the click is logged anyway.
        click(R.id.blur_done);
        waitFor(() -> "Save failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertTrue(analytics("_photoview_click action=2"));

        // With the file gone, the second save succeeds, opens ShareActivity with the saved path
        // and finishes the editor.
        assertTrue(folder.delete());
        click(R.id.blur_done);
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        String path = share.getStringExtra("photoPath");
        assertEquals("Save successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertTrue(change(saved, FACE) > 8);
        // JPEG compression changes the background slightly, so it gets a bound of 3 rather than 0.
        assertTrue(change(saved, BACKGROUND) < 3);
        // The saved path was passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        controller.pause().stop().destroy();
        // Unlike leaving by back, finishing by saving keeps the result bitmap in the holder after
        // destroy.
        assertNotNull(BlurPhotoHolder.getInstance().getResultBitmap());
    }
}
