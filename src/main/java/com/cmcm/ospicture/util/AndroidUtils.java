/*
 * Two helpers tied to the activity AppBaseActivity.getCurrent() returns: converting dp to pixels
 * with that activity's density, and checking whether a runtime permission is granted.
 */
package com.cmcm.ospicture.util;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;

import com.cmcm.ospicture.AppBaseActivity;

public class AndroidUtils {
	
	public static int dpToPx(float dp) {
		DisplayMetrics displayMetrics = AppBaseActivity.getCurrent()
				.getResources().getDisplayMetrics();
		// Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dp * displayMetrics.density + 0.5f);
	}
	
	/**
	 * Below API 23 (M) this always returns true. If the package lookup fails, targetApiLevel stays
	 * 0 and the PermissionChecker branch is used.
	 */
	public static boolean checkPermission(String permission) {
		int currentApiLevel = Build.VERSION.SDK_INT;

		int targetApiLevel = 0;
		try {
			targetApiLevel = AppBaseActivity
					.getCurrent()
					.getPackageManager()
					.getPackageInfo(
							AppBaseActivity.getCurrent().getPackageName(), 0).applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		boolean hasPermission = true;

		if (currentApiLevel >= Build.VERSION_CODES.M) {
			// Apps targeting M or later use the activity's own check; older targets go through the
			// support PermissionChecker, which also reflects app-op denials.
			if (targetApiLevel >= Build.VERSION_CODES.M) {
				hasPermission = (AppBaseActivity.getCurrent().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
			} else {
				hasPermission = (PermissionChecker.checkSelfPermission(AppBaseActivity.getCurrent(), permission) == PackageManager.PERMISSION_GRANTED);
			}
		}
		return hasPermission;
	}
	
}
