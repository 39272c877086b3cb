/*
 * Shows an alert with the app name and the installed package's version name; its OK button has no
 * listener, so tapping it only dismisses the alert.
 */
package com.prilaria.couponland;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.prilaria.couponland.ta00140.R;

/**
 * The about box: the app's name and version.
 */
public class AboutBox {

	public static void Show(Activity activity) {
		String version = "";
		// A failed package lookup leaves version at its initial value, and the dialog still shows.
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.app_name))
				.setMessage("Version " + version)
				.setPositiveButton(activity.getString(R.string.button_ok), null)
				.show();
	}
}
