/*
 * Screen metric helpers that read the application context's DisplayMetrics once and cache it, then
 * derive density, pixel sizes and scale factors relative to a 720x1280 layout at density 2.
 */
package com.cmcm.ospicture.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.cmcm.ospicture.OApplication;

public class DisplayUtils {
	/**
	 * Stays null until OApplication.getContext() yields metrics; once set it is never replaced.
	 */
	private static DisplayMetrics cachedMetrics = null;
	
	public static Float widthScale = null;
	
	public static Float heightScale = null;
	
	public static DisplayMetrics getDisplayMetrics() {
		if (cachedMetrics != null) {
			return cachedMetrics;
		}
		Context context = OApplication.getContext();
		if (null != context) {
			Resources res = context.getResources();
			if (null != res) {
				cachedMetrics = res.getDisplayMetrics();
				if (null != cachedMetrics) {
					return cachedMetrics;
				}
			}
		}
		return null;
	}
	
	public static float getDensity(){
		// Falls back to 1.5 when no metrics are available.
		return getDisplayMetrics() != null ? getDisplayMetrics().density : 1.5f;
	}
	
	public static float getWidthScale(){
		if (widthScale == null){
			float baseDpi = 2.0f;
			float baseWidth = 720.0f;
			// Example: 1080 px wide at density 3 gives 2 * 1080 / (720 * 3) = 1.0; the result is
			// cached in the public field, so assigning null forces a recompute, and a 0 computed
			// before metrics exist stays cached.
			widthScale = baseDpi * getScreenWidth() / (baseWidth * getDensity());
		}
		return widthScale;
	}

	public static float getHeightScale(){
		if (heightScale == null){
			float baseDpi = 2.0f;
			float baseHeight = 1280.0f;
			// Same rule vertically: 1920 px tall at density 3 gives 3840 / 3840 = 1.0.
			heightScale = baseDpi * getScreenHeight() / (baseHeight * getDensity());
		}
		return heightScale;
	}
	
	public static int getScreenWidth() {
		DisplayMetrics metrics = getDisplayMetrics();
		return metrics == null ? 0 : metrics.widthPixels;
	}

	public static int getScreenHeight() {
		DisplayMetrics metrics = getDisplayMetrics();
		return metrics == null ? 0 : metrics.heightPixels;
	}
	
	private static float toPixels(int unit, float size, DisplayMetrics metrics){
		
		float pixels = 0;
		if (metrics != null){
			// Units 6 to 10 are codes of this class; any other unit, including pixels, yields 0,
			// as does null metrics.
			switch (unit){
				case TypedValue.COMPLEX_UNIT_DIP:
				case TypedValue.COMPLEX_UNIT_SP: {
					pixels = TypedValue.applyDimension(unit, size, metrics);
					break;
				}
				// pixels to dp
				case 6:
					pixels = size / metrics.density;
					break;
				// pixels to sp
				case 7:
					pixels = size / metrics.scaledDensity;
					break;
				// dp scaled by screen height
				case 8:
					pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size * getHeightScale(), metrics);
					break;
				// raw size scaled by screen height
				case 9:
					pixels = size * getHeightScale();
					break;
				// dp scaled by screen width
				case 10:
					pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size * getWidthScale(), metrics);
					break;
				default:
					break;
			}
		}
		return pixels;
	}
	
	public static int dpToPx(float dp) {
		// The cast truncates, unlike AndroidUtils.dpToPx: 3 dp at density 1.5 gives 4 here and 5
		// there.
		return (int) toPixels(TypedValue.COMPLEX_UNIT_DIP, dp,
				getDisplayMetrics());
	}
}
