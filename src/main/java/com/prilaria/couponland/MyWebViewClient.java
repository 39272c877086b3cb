/*
 * Intercepts navigation in the shop web view. URLs with the app scheme are dispatched by their
 * host either to the hosting activity or to dialog fragments, and URLs with any other scheme load
 * as usual. Each dialog gets the shop id in its arguments.
 */
package com.prilaria.couponland;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prilaria.couponland.fragment.AccountDialogFragment;
import com.prilaria.couponland.fragment.StampAuthDialogFragment;
import com.prilaria.couponland.fragment.TicketUseDialogFragment;
import com.prilaria.couponland.ta00140.R;

/**
 * Turns the shop pages' "app://" links into the app's native calls; any other URL loads as usual.
 */
public class MyWebViewClient extends WebViewClient {
	/**
	 * Both are fixed at construction. The activity receives the callbacks and supplies the
	 * fragment manager for the dialogs.
	 */
	private WebViewActivity activity;
	private String shopId;

	public MyWebViewClient(WebViewActivity activity, String shopId) {
		this.activity = activity;
		this.shopId = shopId;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// Returning false hands http and every other scheme back to the web view to load.
		if (!"app".equals(uri.getScheme())) {
			return false;
		}
		Bundle args = new Bundle();
		args.putString("shopId", shopId);
		String action = uri.getHost();
		if ("coupon".equals(action)) {
			activity.OnClickCoupon();
		} else if ("event".equals(action)) {
			activity.OnClickEvent();
		} else if ("ticket".equals(action)) {
			activity.getTicket();
		} else if ("ticket_use".equals(action) || "ticket_delete".equals(action)) {
			args.putString("tid", uri.getQueryParameter("tid"));
			args.putString("ticket_status", "ticket_use".equals(action) ? "use" : "delete");
			show(new TicketUseDialogFragment(), args);
		} else if ("stamp_code".equals(action)) {
			show(new StampAuthDialogFragment(), args);
		} else if ("stamp_reset".equals(action)) {
			activity.resetStamp();
		} else if ("push_detail".equals(action)) {
			activity.getPushDetail(uri.getQueryParameter("pk"));
		} else if ("account".equals(action)) {
			show(new AccountDialogFragment(), args);
		} else if ("setting".equals(action) && activity.findViewById(R.id.btnFooterOther).isSelected()) {
			activity.findViewById(R.id.laySetting).setVisibility(View.VISIBLE);
		}
		// Every app-scheme URL, unknown hosts included, counts as handled, so the web view never
		// tries to load it.
		return true;
	}

	private void show(DialogFragment dialog, Bundle args) {
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), "");
	}
}
