/*
 * Debug-log helper. BuildConfig.DEBUG is a compile-time constant, so release builds never reach
 * Log.d.
 */
package com.prilaria.couponland.common;

import android.content.Context;
import android.util.Log;

import com.prilaria.couponland.ta00140.BuildConfig;

public class DeployUtil {

	// デバッグビルドのときだけログを出す
	public static void debugLog(Context context, String tag, String message) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, message);
		}
	}
}
