/*
 * Drives the share screen end to end under Robolectric. Each test first opens the home screen,
 * hands a bundled photo to the blur editor, waits for its preview, presses done, and captures the
 * intent that would start ShareActivity. The tests then open that screen and press its buttons.
 * Outcomes are read from shadows: started intents, the latest toast, and Android log lines that
 * the Facebook stubs write under the tags ShareDialog and AppEventsLogger.
 */
package com.cmcm.ospicture.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.cmcm.ospicture.BlurPhotoHolder;
import com.cmcm.ospicture.OSPhotoActivity;
import com.cmcm.ospicture.R;
import com.cmcm.ospicture.photoblur.PhotoBlurAndContourEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {
    /**
     * Package that the Instagram test registers as an installed app with an image/jpeg ACTION_SEND
     * filter; the sent intent must target it.
     */
    private static final String INSTAGRAM = "com.instagram.android";
    private static Path storage;
    /**
     * Captured by setup from the editor's done click; every test except emptyPathGivesShareError
     * opens the share screen with it.
     */
    private Intent shareIntent;

    @Before
    public void openShareScreenFromEditor() throws Exception {
        // FacebookShareHelper's real-time 1 s guard outlives each test: reset, so the first click counts
        Field last = FacebookShareHelper.class.getDeclaredField("lastShareTime");
        // The null receiver given to setLong treats lastShareTime as a static field.
        last.setAccessible(true);
        last.setLong(null, 0L);

        // As on a device, Pictures lies under the storage root (FileProvider's external-path); one
        // root for all tests, since FileProvider caches its roots statically.
        if (storage == null) {
            storage = Files.createTempDirectory("share-storage");
        }
        // Root and public directory are the same folder, so files saved under Pictures resolve
        // under the provider's external root.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // Granted so the camera screen's permission request is not among the started intents.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup() drives the activity through create, start and resume before the editor is
        // launched from it.
        OSPhotoActivity home = Robolectric.buildActivity(OSPhotoActivity.class).setup().get();
        Bitmap bmp = BitmapFactory.decodeStream(getClass().getResourceAsStream("/astronaut.jpg"));
        // Robolectric only records the start request; the next statement pulls that intent from
        // the home shadow and builds the editor from it.
        PhotoBlurAndContourEditorActivity.launch(home, bmp);
        PhotoBlurAndContourEditorActivity editor = Robolectric.buildActivity(
                PhotoBlurAndContourEditorActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        View actions = editor.findViewById(R.id.blur_preview_actions);
        // Polled rather than asserted at once, because the actions row shows only after queued
        // work runs; waitFor idles the main looper between checks.
        waitFor(() -> actions.getVisibility() == View.VISIBLE);
        editor.findViewById(R.id.blur_done).performClick();
        // Done starts the share screen only after more queued work, so this waits again until a
        // started intent is present.
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        shareIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), shareIntent.getComponent().getClassName());
    }

    @Test
    public void showsBlurredResult() {
        ImageView image = open(shareIntent).get().findViewById(R.id.image);
        Bitmap result = BlurPhotoHolder.getInstance().getResultBitmap();
        assertNotNull(result);
        // assertSame requires the very bitmap instance held by BlurPhotoHolder, not merely an
        // equal image.
        assertSame(result, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void instagramAndTwitterSendOnlyToAnInstalledApp() throws Exception {
        ShareActivity share = open(shareIntent).get();
        share.findViewById(R.id.instagram).performClick();
        assertEquals("Please install Instagram and try again !", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.twitter).performClick();
        assertEquals("Please install Twitter and try again !", ShadowToast.getTextOfLatestToast());
        // With neither app installed, both clicks only toast and no intent is started.
        assertNull(shadowOf(share).getNextStartedActivity());

        ComponentName ig = new ComponentName(INSTAGRAM, INSTAGRAM + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/jpeg");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering an activity and its send filter on the shadow package manager makes
        // Instagram resolvable, while Twitter stays absent.
        shadowOf(share.getPackageManager()).addActivityIfNotPresent(ig);
        shadowOf(share.getPackageManager()).addIntentFilterForActivity(ig, filter);
        // Cleared so the assertNull below proves the Instagram click raised no toast.
        ShadowToast.reset();
        share.findViewById(R.id.instagram).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(INSTAGRAM, sent.getPackage());
        assertSendsSavedJpeg(sent);
        assertNull(ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.twitter).performClick();
        assertEquals("Please install Twitter and try again !", ShadowToast.getTextOfLatestToast());
        // One code is logged per click, including the failed ones: Instagram gives 1 and Twitter
        // 3, so four clicks yield 1, 3, 1, 3.
        assertEquals(List.of("1", "3", "1", "3"), shareClickCodes());
    }

    @Test
    public void emptyPathGivesShareError() {
        // Built without the editor's extras, so the screen has no saved photo path.
        ShareActivity share = open(new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)).get();
        for (int id : new int[] {R.id.instagram, R.id.more, R.id.facebook}) {
            ShadowToast.reset();
            share.findViewById(id).performClick();
            assertEquals("Share error,try again \uff01", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(share).getNextStartedActivity());
        // No ShareDialog log line shows the Facebook click stopped before any share was shown.
        assertTrue(ShadowLog.getLogsForTag("ShareDialog").isEmpty());
    }

    @Test
    public void moreOpensChooserForTheJpeg() throws Exception {
        ShareActivity share = open(shareIntent).get();
        share.findViewById(R.id.more).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT; that inner intent carries the
        // JPEG.
        assertSendsSavedJpeg(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class));
        assertEquals(List.of("4"), shareClickCodes());
    }

    @Test
    public void facebookSharesThePhotoOncePerSecond() {
        ShareActivity share = open(shareIntent).get();
        share.findViewById(R.id.facebook).performClick();
        // The second click falls within the one-second guard: it still logs a click code (2, 2)
        // but shows no second share.
        share.findViewById(R.id.facebook).performClick();
        List<ShadowLog.LogItem> shares = ShadowLog.getLogsForTag("ShareDialog");
        assertEquals(1, shares.size());
        assertEquals("share 1 photo(s) 256x256", shares.get(0).msg);
        assertEquals(List.of("2", "2"), shareClickCodes());
    }

    @Test
    public void backFinishesAndDestroyReleasesPhoto() {
        ActivityController<ShareActivity> controller = open(shareIntent);
        controller.get().findViewById(R.id.back).performClick();
        assertTrue(controller.get().isFinishing());
        assertEquals(List.of("5"), shareClickCodes());
        // Only destroy releases the photo; finishing after back leaves the holder's bitmap in
        // place.
        controller.destroy();
        assertNull(BlurPhotoHolder.getInstance().getResultBitmap());
    }

    private static ActivityController<ShareActivity> open(Intent intent) {
        return Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }

    /**
     * Checks the action, the type and the read-grant flag, then opens the URI through the content
     * resolver, so the file must actually exist and decode to a 256-pixel-wide image.
     */
    private void assertSendsSavedJpeg(Intent send) throws Exception {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.cmcm.ospicture.fileprovider", uri.getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertEquals(256, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    private static List<String> shareClickCodes() {
        // The logger stub writes the event name followed by " key=value" pairs, so
        // "…_thirdshare_click way=3" gives "3"; everything after "way=" is kept.
        String click = "_thirdshare_click way=";
        return ShadowLog.getLogsForTag("AppEventsLogger").stream().map(i -> i.msg)
                .filter(m -> m.contains(click)).map(m -> m.substring(m.indexOf(click) + click.length())).toList();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives the wait 20 seconds of wall time; after that, fail throws and ends the test with
        // the latest toast text.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Each round advances the main looper 20 ms and sleeps 20 ms of real time, so work on
            // other threads can also progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
