/*
 * Builds a dialog styled by Theme_ProgressDialogEx whose whole content is inflated from the
 * progress_dialog layout.
 */
package com.prilaria.couponland.item;

import android.app.Dialog;
import android.content.Context;

import com.prilaria.couponland.ta00140.R;

public class ProgressDialogEx extends Dialog {
	public ProgressDialogEx(Context context) {
		super(context,R.style.Theme_ProgressDialogEx);
		setContentView(R.layout.progress_dialog);
	}
}
