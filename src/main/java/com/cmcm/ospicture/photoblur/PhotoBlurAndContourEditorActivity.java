/*
 * An Android screen that blurs faces in a photo and lets the user refine the result. The photo
 * comes from the BlurPhotoHolder singleton. Once views are set up, a first blur runs on a
 * background thread behind a scan animation, and any detected face boxes are drawn over the image.
 * After that, the user can paint or erase the blur area, or pick one of four blur levels. Each
 * choice runs another blur, and its result is posted back to the UI thread. The BlurState value
 * decides whether clicks are ignored and what back does. Saving writes the shown result, then
 * hands its path to the share screen.
 */
package com.cmcm.ospicture.photoblur;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.cmcm.ospicture.BlurPhotoHolder;
import com.cmcm.ospicture.R;
import com.cmcm.ospicture.photoblur.FaceBlurProcessor.BlurCallback;
import com.cmcm.ospicture.photoblur.manualadjust.BlurAreaEditor;
import com.cmcm.ospicture.share.ShareActivity;
import com.cmcm.ospicture.storage.PhotoSaver;
import com.cmcm.ospicture.util.Analytics;
import com.cmcm.ospicture.util.DisplayUtils;
import com.cmcm.ospicture.util.PhotoLog;
import com.cmcm.ospicture.util.ThreadUtils;
import com.cmcm.ospicture.util.WindowUtils;

/**
 * The activity itself listens to every button click and to the pen-width seek bar, so onClick and
 * onProgressChanged take all the input from the layout.
 */
public class PhotoBlurAndContourEditorActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = PhotoBlurAndContourEditorActivity.class.getSimpleName();
	// ui states
	private static class BlurState {
		/**
		 * State values double as indexes into LEVEL_STRENGTHS, so both lists must keep the same
		 * order.
		 */
		static final int BLUR_BASE = 0;      // first blur, with face detection and scan animation
		static final int PREVIEW = 1;
		static final int BLUR_AREA = 2;      // blur after the blur area was edited
		static final int AREA_EDIT = 3;
		static final int LEVEL_EDIT = 4;
		static final int BLUR_LEVEL = 5;     // blur after a blur level was picked
		static final int SAVING = 6;

		// values returned by getLevelStrength()
		static final int STRENGTH_BUSY = 0;  // ui events are ignored
		/**
		 * In this strength, back asks the user to confirm dropping the edit before the screen
		 * closes.
		 */
		static final int STRENGTH_PREVIEW = 1;
		/**
		 * In this strength, back returns to the preview instead of closing the screen.
		 */
		static final int STRENGTH_EDITING = 2;

		//@formatter:off
		private static int[] LEVEL_STRENGTHS = new int[] {
				  0 // BLUR_BASE
				, 1 // PREVIEW
				, 0 // BLUR_AREA
				, 2 // AREA_EDIT
				, 2 // LEVEL_EDIT
				, 0 // BLUR_LEVEL
				, 0 // SAVING
		};
		//@formatter:on
		private int state = PREVIEW;
		public void setState(int state_) {
			state = state_;
		}
		public int getState() {
			return state;
		}
		/**
		 * The state must stay within 0..6 or the lookup throws. For example, LEVEL_EDIT (4) gives
		 * STRENGTH_EDITING (2).
		 */
		public int getLevelStrength() {
			return LEVEL_STRENGTHS[state];
		}
	}

	/**
	 * The value passed as radius is used as the full side of the square bitmap, so the circle's
	 * real radius is half of it.
	 */
	private static Bitmap makeCircleIcon(int radius) {
        Bitmap bitmap = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // The translucent fill is drawn first so the white ring lands on top of it. Anti-aliasing
        // is switched on only for the ring.
        paint.setColor(0x66000000);
        canvas.drawCircle(radius/2, radius/2, radius/2, paint);

        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        int strokeWidth = DisplayUtils.dpToPx(2);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        // The ring is inset by half its stroke so the stroke stays inside the bitmap. For example,
        // with a side of 88 px and a 6 px stroke, the ring sits at radius 41 and its outer edge
        // reaches 44.
        canvas.drawCircle(radius/2, radius/2, radius/2 - strokeWidth/2, paint);

        return bitmap;
    }

	// on-screen image and related handles, which should be set up after the bitmap is decoded
	private ImageView imageToBlur
			, imageBlurResult                    // show the result after blur
			, imageToBlurOfEdit                  // on which user draw where is to blur
			, contourBorderView
			;
	private ImageView drawButton
			, eraseButton
			, editDoneButton
			;
	private View loadingView                     // show during blur
			, faceDetectFailPrompt
			, areaEditUi
			, backOfEditUi
			, levelEditUi
			, backOfLevelEditUi
			, levelEditDoneButton;
	private ImageView mildButton, moderateButton,
	severeButton, extremeButton;
	/**
	 * This is the brush surface that paints or erases the mask bitmap taken from the holder.
	 */
	private BlurAreaEditor blurAreaEditor;
	private ImageView startAreaEditorButton
			, startLevelEditorButton
			, blurDoneButton
			, backOfPreviewButton
			;
	/**
	 * Face boxes are shown here only while the first blur is running.
	 */
	private FaceRectsView faceRectsView;
	private FrameLayout scanUi;
	// scan animation
	private View animationView;
	/**
	 * The animation is built once, on first use, from the animation view's height at that moment,
	 * and later runs only reset it.
	 */
	private TranslateAnimation scanAnimation;
	/**
	 * The level is an index 0..3 that matches the mild, moderate, severe and extreme buttons.
	 */
	private int defaultBlurLevel = 1;
	/**
	 * A value of -1 means no level is pending. Otherwise this holds the level picked during level
	 * editing.
	 */
	private int pendingBlurLevel = -1;
	/**
	 * This width is in pixels. It is also the side of the pen's circle icon.
	 */
	private int penWidth = DisplayUtils.dpToPx(44);
	private ImageButton circlePen;
	/**
	 * This is the rectangle, in the edit image view, where the fitted photo is drawn. It is
	 * computed once, in initBlurRunnable.
	 */
	private Rect clipRect;
	private BlurState blurState = new BlurState();
	/**
	 * This is set only after the user confirms dropping the edit, and lets the next back press
	 * close the screen.
	 */
	private boolean confirmedDrop = false;

	/**
	 * This is set after super.onDestroy. Posted face-rect updates check it so they don't touch
	 * views after destruction.
	 */
	private boolean destroyed;

	/**
	 * This is set from the face-detection event and consumed, then reset, by updateFaceFailPrompt.
	 */
	private boolean faceDetectFailed = false;

	/**
	 * The runnable is posted from setupEditor rather than run inline because computeContentRect
	 * reads view sizes, which stay zero until layout.
	 */
	private Runnable initBlurRunnable = new Runnable() {

		@Override
		public void run() {
			clipRect = computeContentRect(imageToBlurOfEdit);
			// The editor and the holder's masks get the clip rect before the first blur, so masks
			// match the on-screen photo area.
			blurAreaEditor.setClipRect(clipRect);
            BlurPhotoHolder.getInstance()
					.setupMasks(imageToBlurOfEdit, clipRect);
			// BLUR_BASE makes onClick ignore input and makes onBlurFinished take the first-blur
			// path.
			blurState.setState(BlurState.BLUR_BASE);
			startScanAnimation();
			runBlur(false);
		}

	};

	/**
	 * A null bitmap returns false and starts nothing. Otherwise the bitmap goes to the holder
	 * singleton, not the Intent, and onCreate reads it back from there.
	 */
	public static boolean launch(Context context, Bitmap decodedBitmap) {
		if (null == decodedBitmap) {
			return false;
		} else {
			BlurPhotoHolder.getInstance().loadBitmap(decodedBitmap);
			context.startActivity(new Intent(context, PhotoBlurAndContourEditorActivity.class));
			return true;
		}
	}

	// event 1 carries the detected face rects as x, y, width, height quadruples
	private static Rect[] extractRects(int event, Object data, float fitScale, int xStartPos, int yStartPos) {
		// The result stays null for any other event, for non-array data, or when the length isn't
		// a multiple of four.
		Rect[] rect2Dlist = null;
		if (1 == event) {
			if (null != data && data.getClass().isArray()) {
				int[] ints = (int[]) data;
				if (0 == ints.length % 4) {
					rect2Dlist = new Rect[ints.length / 4];
					for (int j = 0; j < ints.length / 4; j++) {
						// For example, ints {10,20,30,40} with scale 0.5 and offset (5,7) give
						// Rect(10,20,40,60). Scaling turns it into (5,10,20,30), and the offset
						// turns that into (10,17,25,37).
						rect2Dlist[j] = new Rect(
								ints[j * 4],
								ints[j * 4 + 1],
								ints[j * 4] + ints[j * 4 + 2],
								ints[j * 4 + 1] + ints[j * 4 + 3]);
						scaleRect(rect2Dlist[j], fitScale);
						rect2Dlist[j].offset(xStartPos, yStartPos);
					}
				}
			}
		}
		return rect2Dlist;
	}

	/**
	 * Left and top round up while right and bottom round down, so the scaled rect shrinks inward
	 * to whole pixels. For example, at scale 0.5, left 3 becomes 2 and right 7 becomes 3. A scale
	 * of exactly 1 leaves the rect untouched.
	 */
	private static void scaleRect(Rect rect, float scale) {
		if (scale != 1.0f) {
			rect.left = (int) Math.ceil(rect.left * scale);
			rect.top = (int) Math.ceil(rect.top * scale);
			rect.right = (int) Math.floor(rect.right * scale);
			rect.bottom = (int) Math.floor(rect.bottom * scale);
		}
	}

	/**
	 * The fitted size is centred in the view's width and height. For example, a 1080x1600 view
	 * holding an 810-tall fitted image gives left 0 and top (1600-810)/2 = 395, so the rect is
	 * (0,395,1080,1205). The result is relative to the view's own origin.
	 */
	private static Rect computeContentRect(ImageView imageView) {
		Point target = computeFitSize(imageView);
		Rect rect = new Rect();
		imageView.getDrawingRect(rect);
		int left = Math.abs((rect.width() - target.x) / 2);
		int top = Math.abs((rect.height() - target.y) / 2);
		return new Rect(left, top, left + target.x, top + target.y);
	}

	/**
	 * This finds the largest size with the drawable's aspect ratio that fits the view. Comparing
	 * cross products avoids a division. For example, a 1080x1600 view and a 4000x3000 drawable
	 * give 1600*4000 > 1080*3000, so the else branch keeps width 1080 and sets height to
	 * 3000*1080/4000 = 810. The drawable must be set and have non-zero intrinsic sizes.
	 */
	private static Point computeFitSize(ImageView imageView) {
		int height = imageView.getHeight(), width = imageView.getWidth();
		int drawableHeight = imageView.getDrawable().getIntrinsicHeight();
		int drawableWidth = imageView.getDrawable().getIntrinsicWidth();

		if (height * drawableWidth <= width * drawableHeight) {
			width = (drawableWidth * height) / drawableHeight;
		} else {
			height = (drawableHeight * width) / drawableWidth;
		}

		return new Point(width, height);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is set before super.onCreate and setContentView so the first layout
		// is already fullscreen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_blur_and_contour_editor);
		WindowUtils.setFullScreen(this);
		imageToBlur = (ImageView) findViewById(R.id.image_to_blur);
		imageBlurResult = (ImageView) findViewById(R.id.image_blur_result);
		loadingView = findViewById(R.id.loading_view);
		// With no source bitmap yet, the activity registers itself on the holder and skips setup.
		// The public setupEditor finishes the work later and clears that field again.
		if(null == BlurPhotoHolder.getInstance().getSourceBitmap()) {
			BlurPhotoHolder.getInstance().editorActivity = this;
		} else {
			setupEditor();
		}
	}

	/**
	 * Views are found and bound first, then every overlay is hidden. Only after that is the first
	 * blur scheduled, so nothing from an earlier state shows while it starts.
	 */
	public void setupEditor() {
		BlurPhotoHolder.getInstance().editorActivity = null;
		imageToBlur.setImageBitmap(BlurPhotoHolder.getInstance().getSourceBitmap());
		findScanViews();
		bindPreviewButtons();
		bindEditUi();
		bindLevelUi();
		hideScanUi();
		hideAreaEdit();
		hidePreviewActions();
		hideLevelEdit();
		imageToBlur.postDelayed(initBlurRunnable, 10L);
	}

	/**
	 * Clearing releasePhotoOnDestroy keeps the holder's photo when finish() destroys this screen.
	 * The saved file path goes to ShareActivity under "photoPath".
	 */
	private void openShareScreen(String avatarImgPath) {
		releasePhotoOnDestroy = false;
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtra("photoPath", avatarImgPath);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// A screen turn keeps the photo for the editor that replaces this one.
		if (releasePhotoOnDestroy && !isChangingConfigurations()) {
			BlurPhotoHolder.getInstance().release();
		}
		// A blur still running would release the lock only on this gone screen's views.
		setScreenWakeLock(false);
		super.onDestroy();
		destroyed = true;
	}

	// blur process listener
	private BlurCallback blurListener = new BlurCallback() {

		// Events are moved to the UI thread before any view is read. Only event 1, carrying the
		// face boxes, is handled.
		@Override
		public void onEvent(final int event, final Object data) {
			ThreadUtils.postDelayed(ThreadUtils.THREAD_UI, new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}
					if (1 == event) {
						int[] locationOnWindow = new int[2];
						imageToBlur.getLocationOnScreen(locationOnWindow);
						float scale = getFitScale();
						Rect contentRect = computeContentRect(imageToBlur);
						// The boxes are scaled from source-bitmap pixels to displayed pixels. They
						// are then shifted by the content rect, the view's position and its
						// on-screen location, minus the status bar height, into the face view's
						// coordinates.
						Rect[] rects = extractRects(
								event,
								data,
								scale,
								contentRect.left + imageToBlur.getLeft()
										+ locationOnWindow[0],
								contentRect.top + imageToBlur.getTop()
										+ locationOnWindow[1]
										- WindowUtils.getStatusBarHeight(PhotoBlurAndContourEditorActivity.this));
						// A null or empty result marks detection as failed. The prompt for this
						// appears after the first blur finishes.
						faceDetectFailed = null == rects || 0 == rects.length;
						if (!faceDetectFailed) {
							showFaceRects(rects);
						}
					}
				}
			}, 0L);
		}
	};
	/**
	 * This holds the start timestamp while a blur runs. It is then overwritten with the elapsed
	 * milliseconds, which reportBlurResult logs.
	 */
	private long blurStartTime = 0;

	// returns the pending level if one is set, otherwise the default level; level edit's done or
	// back clears the pending one
	private int currentBlurLevel() {
		return hasPendingLevel() ? pendingBlurLevel : defaultBlurLevel;
	}

	private boolean hasPendingLevel() {
		return -1 != pendingBlurLevel;
	}

	private void clearPendingLevel() {
		pendingBlurLevel = -1;
	}

	/**
	 * This is the displayed width over the bitmap width. For example, 1080 / 4000 gives 0.27.
	 */
	private float getFitScale() {
		Bitmap sourceBitmap = BlurPhotoHolder.getInstance().getSourceBitmap();
		return (float) computeFitSize(imageToBlur).x / sourceBitmap.getWidth();
	}

	/**
	 * Boxes that arrive after the first blur has left BLUR_BASE are dropped.
	 */
	private void showFaceRects(Rect[] rects2D) {
		if (BlurState.BLUR_BASE == blurState.getState()) {
			faceRectsView.setRects(rects2D);
		}
	}

	/**
	 * Without loading, this is the first blur with no mask. With loading, a mask is first built
	 * from the mask bitmap. The result and mask bitmaps are regenerated only when the blur
	 * succeeds. The wake lock is held from the start until the UI-thread callback runs or the
	 * screen is destroyed.
	 */
	private void runBlur(final boolean showLoading) {
		if (null == BlurPhotoHolder.getInstance().getSourceBitmap()) {
			PhotoLog.error(TAG, "BlurPhotoHolder.getInstance().getSourceBitmap() is null when blur, skip!");
		} else {
			// Only mask blurs show the loading view. The first blur shows the scan animation
			// instead.
			if (showLoading) {
				loadingView.setVisibility(View.VISIBLE);
			}
			setScreenWakeLock(true);
			blurStartTime = System.currentTimeMillis();
			ThreadUtils.post(ThreadUtils.THREAD_BACKGROUND, new Runnable() {

				@Override
				public void run() {
					boolean succ;
					// The level is read here on the background thread, from whatever pending or
					// default level is current at that moment.
					if (!showLoading) {
						succ = FaceBlurProcessor.getInstance().blurWithoutMask(
								currentBlurLevel(),
								blurListener);
					} else {
                        // The mask matrix must be rebuilt from the mask bitmap before blurWithMask
                        // uses it.
                        BlurPhotoHolder.getInstance().generateMaskMatFromBitmap();
                        succ = FaceBlurProcessor.getInstance().blurWithMask(
								currentBlurLevel(),
								blurListener);
					}
					if (succ) {
                        BlurPhotoHolder.getInstance().generateResultBitmap();
                        BlurPhotoHolder.getInstance().generateMaskBitmap();
					}
					// From here on, blurStartTime holds a duration, not a timestamp.
					blurStartTime = System.currentTimeMillis() - blurStartTime;
					final boolean succeeded = succ;
					imageBlurResult.post(new Runnable() {

						@Override
						public void run() {
							setScreenWakeLock(false);
							if (succeeded) {
								imageBlurResult.setImageBitmap(BlurPhotoHolder.getInstance().getResultBitmap());
							}
							if (showLoading) {
								loadingView.setVisibility(View.INVISIBLE);
							}
							// The report runs before onBlurFinished because it reads the blurring
							// state, which onBlurFinished then replaces.
							reportBlurResult();
							onBlurFinished(succeeded);
						}
					});
				}

			});
		}
	}

	/**
	 * The three blurring states map to codes "1", "2" and "3". For example, BLUR_AREA logs "2".
	 * Any other state keeps the "blur N" text.
	 */
	private void reportBlurResult() {
		String resultType = "blur " + blurState.getState();
		switch (blurState.getState()) {
		case BlurState.BLUR_BASE:
			resultType = "1";
			break;
		case BlurState.BLUR_AREA:
			resultType = "2";
			break;
		case BlurState.BLUR_LEVEL:
			resultType = "3";
			break;
		default:
			break;
		}
		Analytics.logPhotoProcessTime(this, String.valueOf(blurStartTime), resultType);
	}

	/**
	 * A failed blur shows a toast, but the state still moves on as if it had succeeded.
	 */
	private void onBlurFinished(boolean succ) {
		stopScanAnimation();
		if (!succ) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.blur_failed),
					Toast.LENGTH_SHORT).show();
		}
		// After the first blur, the failed-detection prompt may appear and the preview buttons
		// show. An area blur returns to PREVIEW, and a level blur returns to LEVEL_EDIT so another
		// level can be tried.
		if (blurState.getState() == BlurState.BLUR_BASE) {
			updateFaceFailPrompt(true);
			showBlurPreview();
		} else if (blurState.getState() == BlurState.BLUR_AREA) {
			blurState.setState(BlurState.PREVIEW);
		} else if (blurState.getState() == BlurState.BLUR_LEVEL) {
			blurState.setState(BlurState.LEVEL_EDIT);
		} else {
			PhotoLog.errorFormat(TAG, "onBlurFinished on wrong UI status:%d", blurState.getState());
		}
	}

	/**
	 * The prompt is shown only when asked and detection failed. The flag is always cleared, so one
	 * failure shows the prompt at most once.
	 */
	private void updateFaceFailPrompt(boolean autoDisappear) {
		if (autoDisappear && faceDetectFailed) {
			faceDetectFailPrompt.setVisibility(View.VISIBLE);
		} else {
			faceDetectFailPrompt.setVisibility(View.INVISIBLE);
		}
		faceDetectFailed = false;
	}

	/**
	 * The view slides from one view-height above its place down to its place over 1 s, reversing
	 * direction. 100 repeats allow about 101 passes. The blur's end cancels it.
	 */
	private void startScanAnimation() {
		showScanUi();
		if (null == scanAnimation) {
			scanAnimation = new TranslateAnimation(0, 0, -1 * animationView.getHeight(), 0);
			scanAnimation.setDuration(1000L);
			scanAnimation.setRepeatCount(100);
			scanAnimation.setRepeatMode(Animation.REVERSE);
			animationView.setAnimation(scanAnimation);
		} else {
			scanAnimation.reset();
		}
		scanAnimation.startNow();
	}

	/**
	 * If the animation was never created, the scan UI is left as it is.
	 */
	private void stopScanAnimation() {
		if (null != scanAnimation) {
			scanAnimation.cancel();
			hideScanUi();
		}
	}

	private void findScanViews() {
		scanUi = (FrameLayout) findViewById(R.id.scan_ui);
		animationView = findViewById(R.id.animation_view);
		faceRectsView = (FaceRectsView) findViewById(R.id.face_rects_view);
	}

	private void hideScanUi() {
		scanUi.setVisibility(View.INVISIBLE);
	}

	private void showScanUi() {
		scanUi.setVisibility(View.VISIBLE);
	}

	private void bindPreviewButtons() {
		startAreaEditorButton = (ImageView) findViewById(R.id.start_blur_area_editor);
		startLevelEditorButton = (ImageView) findViewById(R.id.start_blur_level_editor);
		blurDoneButton = (ImageView) findViewById(R.id.blur_done);
		backOfPreviewButton = (ImageView) findViewById(R.id.back_of_preview_ui);
		faceDetectFailPrompt = findViewById(R.id.face_detect_fail_prompt);
		startLevelEditorButton.setOnClickListener(this);
		startAreaEditorButton.setOnClickListener(this);
		blurDoneButton.setOnClickListener(this);
		backOfPreviewButton.setOnClickListener(this);
	}

	private int getBrushColor(boolean erase) {
		return erase
				? getResources().getColor(R.color.colorEraseBlurArea)
				: getResources().getColor(R.color.colorDrawBlurArea);
	}

	/**
	 * Pen width is forced so the first circle icon is built even though penWidth already equals 44
	 * dp.
	 */
	private void bindEditUi() {
		areaEditUi = findViewById(R.id.blur_area_edit_ui);
		backOfEditUi = findViewById(R.id.back_of_edit_ui);
		imageToBlurOfEdit = (ImageView) findViewById(R.id.image_to_blur_of_edit);
		contourBorderView = (ImageView) findViewById(R.id.image_to_blur_content_border);
		imageToBlurOfEdit.setImageBitmap(BlurPhotoHolder.getInstance().getSourceBitmap());
		drawButton = (ImageView) findViewById(R.id.button_draw);
		eraseButton = (ImageView) findViewById(R.id.button_erase);
		editDoneButton = (ImageView) findViewById(R.id.edit_done);
		blurAreaEditor = (BlurAreaEditor) findViewById(R.id.blur_area_editor);
		blurAreaEditor.setDrawColor(getBrushColor(false));
		updateDrawEraseIcons(false);
		circlePen = (ImageButton) findViewById(R.id.circle_pen);
		// The pen icon is centred on the touch point reported by the editor.
		blurAreaEditor.setOnCirclePenPositionChange(new BlurAreaEditor.OnPenPositionListener() {
			@Override
			public void onPenPositionChanged(int x, int y) {
				circlePen.setTranslationX(x - circlePen.getWidth()/2);
				circlePen.setTranslationY(y - circlePen.getHeight()/2);
			}
		});
		updatePenWidth(DisplayUtils.dpToPx(44), true);
		// The holder's mask colour matches the draw colour, so painted strokes count as blur area.
		BlurPhotoHolder.getInstance().setMaskColor(getBrushColor(false));
		backOfEditUi.setOnClickListener(this);
		drawButton.setOnClickListener(this);
		eraseButton.setOnClickListener(this);
		editDoneButton.setOnClickListener(this);

		penWidthSeekBar = (SeekBar) findViewById(R.id.seek_bar_for_paint_width);
		penWidthSeekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress p gives 22 + p*44/100 dp, using integer math. For example, 0 gives 22, 50 gives
		// 44 and 100 gives 66. Changes that don't come from the user apply too.
		updatePenWidth(DisplayUtils.dpToPx(22 + progress* 44 / 100), false);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	private SeekBar penWidthSeekBar;

	/**
	 * Translation is shifted by half the size change so the icon's centre stays still. For
	 * example, shrinking from 44 px to 30 px adds 7 px to both translations.
	 */
	private void updatePenWidth(int width, boolean forceUpdate) {
		if(forceUpdate || width != penWidth) {
			int offset = (penWidth - width)/2;
			int curTransX = (int) circlePen.getTranslationX();
			int curTransY = (int) circlePen.getTranslationY();
			circlePen.setImageBitmap(makeCircleIcon(width));
			circlePen.setTranslationX(curTransX + offset);
			circlePen.setTranslationY(curTransY + offset);
			penWidth = width;
			blurAreaEditor.setPaintWidth(penWidth);
		}
	}

	/**
	 * Each level has an icon and a text label, and both route to the same case in onClick.
	 */
	private void bindLevelUi() {
		levelEditUi = findViewById(R.id.blur_level_edit_ui);
		backOfLevelEditUi = findViewById(R.id.back_of_blur_level_edit_ui);
		levelEditDoneButton = findViewById(R.id.blur_level_edit_done);
		mildButton = (ImageView) findViewById(R.id.button_blur_level_mild);
		moderateButton = (ImageView) findViewById(R.id.button_blur_level_moderate);
		severeButton = (ImageView) findViewById(R.id.button_blur_level_severe);
		extremeButton = (ImageView) findViewById(R.id.button_blur_level_extreme);
		backOfLevelEditUi.setOnClickListener(this);
		levelEditDoneButton.setOnClickListener(this);
		mildButton.setOnClickListener(this);
		moderateButton.setOnClickListener(this);
		severeButton.setOnClickListener(this);
		extremeButton.setOnClickListener(this);
		findViewById(R.id.button_blur_level_mild_text).setOnClickListener(this);
		findViewById(R.id.button_blur_level_moderate_text).setOnClickListener(this);
		findViewById(R.id.button_blur_level_severe_text).setOnClickListener(this);
		findViewById(R.id.button_blur_level_extreme_text).setOnClickListener(this);
	}

	private void enterLevelEdit() {
		blurState.setState(BlurState.LEVEL_EDIT);
		levelEditUi.setVisibility(View.VISIBLE);
		updateLevelIcons();
	}

	/**
	 * pendingBlurLevel indexes the icon arrays, so it must be 0..3 here. With no pending level,
	 * the icons are left unchanged.
	 */
	private void updateLevelIcons() {
		if(hasPendingLevel()) {
			ImageView[] buttons = {mildButton, moderateButton, severeButton, extremeButton};
			int[] normalRes = {R.mipmap.ic_mild, R.mipmap.ic_moderate, R.mipmap.ic_severe, R.mipmap.ic_extreme};
			int[] selectedRes = {R.mipmap.ic_mild_click, R.mipmap.ic_moderate_click, R.mipmap.ic_severe_click, R.mipmap.ic_extreme_click};
			for(int i = 0; i < buttons.length; i++) {
				buttons[i].setImageResource(normalRes[i]);
			}
			buttons[pendingBlurLevel].setImageResource(selectedRes[pendingBlurLevel]);
		}
	}

	private void hideLevelEdit() {
		levelEditUi.setVisibility(View.INVISIBLE);
	}

	/**
	 * Editing starts from the holder's current mask. The brush is reset to draw, and the touched
	 * flag is cleared so edit_done can tell whether anything was painted.
	 */
	private void loadEditBitmap() {
		blurAreaEditor.setBitmap(BlurPhotoHolder.getInstance().getMaskBitmap());
		blurAreaEditor.setDrawColor(getBrushColor(false));
		blurAreaEditor.clearTouched();
	}

	@Override
	public void onClick(View v) {
		// This blocks input while any blur or the save runs, that is, in BLUR_BASE, BLUR_AREA,
		// BLUR_LEVEL or SAVING.
		if (BlurState.STRENGTH_BUSY == blurState.getLevelStrength()) {
			PhotoLog.debug(TAG, "Ignore UI event when doing blur");
			return;
		}
		switch (v.getId()) {
		case R.id.back_of_preview_ui: {
			Analytics.logPhotoViewClick(this, "3");
			onBackPressed();
			break;
		}
		case R.id.start_blur_area_editor: {
			updateFaceFailPrompt(false);
			hidePreviewActions();
			loadEditBitmap();
			updateDrawEraseIcons(false);
			enterAreaEdit();
			Analytics.logPhotoViewClick(this, "4");
			break;
		}
		case R.id.start_blur_level_editor: {
			updateFaceFailPrompt(false);
			findViewById(R.id.blur_preview_actions).setVisibility(View.INVISIBLE);
            // The backup lets back restore the result as it was before any level was tried. The
            // pending level starts at the current one so its icon is highlighted.
            BlurPhotoHolder.getInstance().backup();
			pendingBlurLevel = defaultBlurLevel;
			enterLevelEdit();
			Analytics.logPhotoViewClick(this, "5");
			break;
		}
		case R.id.blur_done: {
			updateFaceFailPrompt(false);
			saveAndShare();
			break;
		}
		case R.id.back_of_edit_ui: {
			// Discarding strokes comes first. Back in AREA_EDIT has editing strength, so it only
			// returns to the preview.
			blurAreaEditor.resetPath();
			onBackPressed();
			Analytics.logPhotoEditClick(this, "3");
			break;
		}
		case R.id.edit_done: {
			hideAreaEdit();
			showBlurPreview();
			// showBlurPreview has just set PREVIEW, so BLUR_AREA is set afterwards to block input
			// during the blur. The mask is handed to the holder before runBlur(true) builds its
			// matrix from it.
			if (blurAreaEditor.hasTouchedArea()) {
				blurState.setState(BlurState.BLUR_AREA);
                BlurPhotoHolder.getInstance().setMaskBitmap(blurAreaEditor.getBitmap());
				runBlur(true);
				Analytics.logPhotoEditClick(this, "2");
			} else {
				blurState.setState(BlurState.PREVIEW);
			}
			break;
		}
		case R.id.button_erase: {
			blurAreaEditor.setDrawColor(getBrushColor(true));
			updateDrawEraseIcons(true);
			break;
		}
		case R.id.button_draw: {
			blurAreaEditor.setDrawColor(getBrushColor(false));
			updateDrawEraseIcons(false);
			break;
		}
		case R.id.back_of_blur_level_edit_ui: {
            // The pending level is cleared after the restore, so the next blur uses the default
            // level again. Back runs while still in LEVEL_EDIT, so it resets to the preview.
            BlurPhotoHolder.getInstance().restore();
            imageBlurResult.setImageBitmap(BlurPhotoHolder.getInstance().getResultBitmap());
			clearPendingLevel();
			hideLevelEdit();
			onBackPressed();
			showBlurPreview();
			Analytics.logPhotoBlurClick(this, "6", null);
			break;
		}
		case R.id.blur_level_edit_done: {
            BlurPhotoHolder.getInstance().discardBackup();
			// The level is logged as 1-based, so index 3 is reported as "4".
			defaultBlurLevel = pendingBlurLevel;
			clearPendingLevel();
			hideLevelEdit();
			showBlurPreview();
			Analytics.logPhotoBlurClick(this, "5", String.valueOf(defaultBlurLevel + 1));
			break;
		}
		case R.id.button_blur_level_mild:
		case R.id.button_blur_level_mild_text: {
			applyBlurLevel(0);
			Analytics.logPhotoBlurClick(this, "1", null);
			break;
		}
		case R.id.button_blur_level_moderate:
		case R.id.button_blur_level_moderate_text: {
			applyBlurLevel(1);
			Analytics.logPhotoBlurClick(this, "2", null);
			break;
		}
		case R.id.button_blur_level_severe:
		case R.id.button_blur_level_severe_text: {
			applyBlurLevel(2);
			Analytics.logPhotoBlurClick(this, "3", null);
			break;
		}
		case R.id.button_blur_level_extreme:
		case R.id.button_blur_level_extreme_text: {
			applyBlurLevel(3);
			Analytics.logPhotoBlurClick(this, "4", null);
			break;
		}
		default:
			break;
		}
	}

	private void updateDrawEraseIcons(boolean erase) {
		eraseButton.setImageResource(erase
				? R.mipmap.ic_erase_click : R.mipmap.ic_erase);
		drawButton.setImageResource(erase
				? R.mipmap.ic_brush : R.mipmap.ic_brush_click);
	}

	/**
	 * BLUR_LEVEL is set before the blur so further clicks are ignored until it ends and
	 * onBlurFinished returns to LEVEL_EDIT.
	 */
	private void applyBlurLevel(int level) {
		pendingBlurLevel = level;
		updateLevelIcons();
		blurState.setState(BlurState.BLUR_LEVEL);
		runBlur(true);
	}

	/**
	 * This guard stops a second save from starting. It is reset only on failure, because success
	 * finishes the screen.
	 */
	private boolean saving = false;
	private void saveAndShare() {
		if (!saving) {
			saving = true;
			// The bitmap saved is whatever the result view shows, which requires a BitmapDrawable
			// there.
			final Bitmap bitmap = ((BitmapDrawable) imageBlurResult.getDrawable()).getBitmap();
			loadingView.setVisibility(View.VISIBLE);
			blurState.setState(BlurState.SAVING);
			ThreadUtils.post(ThreadUtils.THREAD_BACKGROUND, new Runnable() {

				@Override
				public void run() {
					final String savedPath = PhotoSaver.savePhoto(getApplicationContext(), bitmap);

					ThreadUtils.post(ThreadUtils.THREAD_UI, new Runnable() {

						@Override
						public void run() {
							loadingView.setVisibility(View.INVISIBLE);
							blurState.setState(BlurState.PREVIEW);
							// A null path means saving failed.
							if (null != savedPath) {
								Toast.makeText(getApplicationContext(),
										"Save successfully!",
										Toast.LENGTH_SHORT).show();
								Analytics.logPhotoViewClick(PhotoBlurAndContourEditorActivity.this, "1");

								openShareScreen(savedPath);
							} else {
								saving = false;
								Toast.makeText(getApplicationContext(),
										"Save failed. Please try again.",
										Toast.LENGTH_SHORT).show();
								Analytics.logPhotoViewClick(PhotoBlurAndContourEditorActivity.this, "2");
							}
						}
					});

				}
			});
		}
	}

	private void showBlurPreview() {
		blurState.setState(BlurState.PREVIEW);
		imageBlurResult.setVisibility(View.VISIBLE);
		findViewById(R.id.blur_preview_actions).setVisibility(
				View.VISIBLE);
	}

	private void hidePreviewActions() {
		imageBlurResult.setVisibility(View.INVISIBLE);
		findViewById(R.id.blur_preview_actions).setVisibility(
				View.INVISIBLE);
	}

	/**
	 * Each time area editing opens, the pen icon starts at a fixed spot 100 dp across and 150 dp
	 * down.
	 */
	private void enterAreaEdit() {
		blurState.setState(BlurState.AREA_EDIT);
		drawContourBorder();
		areaEditUi.setVisibility(View.VISIBLE);
		circlePen.setTranslationX(DisplayUtils.dpToPx(100));
		circlePen.setTranslationY(DisplayUtils.dpToPx(150));
	}

	/**
	 * The border is drawn only once, because clipRect is computed only once.
	 */
	private boolean borderDrawn;

	/**
	 * The border view must be laid out and clipRect set before this runs. Stroke coordinates are
	 * shifted half a line from left and top and one and a half lines past right and bottom.
	 */
	private void drawContourBorder() {
		if(!borderDrawn) {
			borderDrawn = true;
			Bitmap bitmap = Bitmap.createBitmap(contourBorderView.getWidth(), contourBorderView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			int lineWidth = getResources().getDimensionPixelSize(R.dimen.blur_edit_area_photo_border_width);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(lineWidth);
			paint.setColor(Color.WHITE);
			canvas.drawRect(clipRect.left + lineWidth/2, clipRect.top + lineWidth/2,
					clipRect.right + lineWidth*3/2, clipRect.bottom + lineWidth*3/2, paint);
			contourBorderView.setImageBitmap(bitmap);
		}
	}

	private void hideAreaEdit() {
		areaEditUi.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressed() {
		updateFaceFailPrompt(false);
		if (handleBackState(blurState.getLevelStrength())) {
			super.onBackPressed();
		}
	}

	/**
	 * While busy, back does nothing. In the preview, the first back opens the drop dialog and only
	 * a confirmed drop passes to the default back. In editing, back returns to the preview.
	 */
	private boolean handleBackState(int strength) {
		boolean shouldDoDefaultBack = false;
		switch (strength) {
        case BlurState.STRENGTH_PREVIEW:
            if (confirmedDrop) {
                shouldDoDefaultBack = true;
            } else {
                showDropConfirm();
            }
            break;
        case BlurState.STRENGTH_EDITING:
            resetToPreview();
            break;
		}
		return shouldDoDefaultBack;
	}

	private void resetToPreview() {
		hideAreaEdit();
		hideLevelEdit();
		showBlurPreview();
	}

	private void showDropConfirm() {
		// The dialog is posted 1 ms later on the UI thread rather than shown from inside the back
		// handling.
		ThreadUtils.postDelayed(ThreadUtils.THREAD_UI, new Runnable() {
			@Override
			public void run() {
				new ConfirmDropEditDialog().show(
						getFragmentManager(),
						"ConfirmDropEditPhoto");
			}
		}, 1L);
	}

	/**
	 * A true choice marks the drop confirmed and repeats back, which now passes to the default
	 * back from the preview. A false choice changes nothing.
	 */
	public void onConfirmDrop(boolean choice) {
		if (choice) {
			confirmedDrop = true;
			onBackPressed();
		}
	}

	private PowerManager.WakeLock wakeLock;
	/**
	 * This tracks whether the lock is held, so repeated calls with the same value don't acquire or
	 * release twice.
	 */
	boolean keepScreenOn;
	private boolean releasePhotoOnDestroy = true;

	/**
	 * The lock is created once, on first call. SCREEN_BRIGHT_WAKE_LOCK keeps the screen lit, and
	 * ON_AFTER_RELEASE lets it stay on a little after release.
	 */
	private void setScreenWakeLock(boolean on) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		}
		if (on && !keepScreenOn) {
			wakeLock.acquire();
			keepScreenOn = true;
		} else if (!on && keepScreenOn) {
			wakeLock.release();
			keepScreenOn = false;
		}
	}
}
