/*
 * Shows a received push in one of two ways, chosen by the intent's contents_type extra. For "SNS"
 * it clears the notification and shows an alert; each exit from the alert reports the push as read
 * through pushStatusUpdate and finishes, and the detail button also opens the pushed link. Any
 * other value inflates a layout, fetches the push detail with act=receive, and fills the shop
 * name, the send date and a WebView from the response. OnClickClose closes without a report, while
 * OnClickConfirm reports the read and hands the push key to WebViewActivity. One RequestQueue, rq,
 * carries both the detail fetch and the read report, and isSending decides whether onDestroy stops
 * it.
 */
package com.prilaria.couponland;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.prilaria.couponland.common.DeployUtil;
import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.common.StringUtil;
import com.prilaria.couponland.item.ProgressDialogEx;
import com.prilaria.couponland.ta00140.R;

import org.json.JSONObject;

public class PushDialogActivity extends Activity {
		
	/**
	 * Extra keys under which the launching intent carries the push; INTENT_KEY_PUSH_KEY is also
	 * used to forward the key to WebViewActivity.
	 */
	public static final String INTENT_KEY_PUSH_KEY = "push_key";
	public static final String INTENT_KEY_PUSH_LINK = "link";
	public static final String INTENT_KEY_PUSH_TITLE = "title";
	public static final String INTENT_KEY_PUSH_ID = "push_id";
	public static final String INTENT_KEY_PUSH_CONTENTS_TYPE = "contents_type";
	
	/**
	 * Starts as the intent extra, which is null if absent, and is overwritten by the detail
	 * response's contents_type; OnClickConfirm saves it as the event type.
	 */
	private String contents_type = "";
	/**
	 * Push key from the intent; sent as pk in the read report and forwarded by OnClickConfirm.
	 */
	private String pushKey = "";
	
	private RequestQueue rq = null;
	// Set once the status report is sent; its answer stops rq.
	private boolean isSending = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// RequestQueue
		//----------------------------------
		rq = Volley.newRequestQueue(this.getApplicationContext());
		
		contents_type = getIntent().getStringExtra(INTENT_KEY_PUSH_CONTENTS_TYPE);
		pushKey = getIntent().getStringExtra(INTENT_KEY_PUSH_KEY);
		
		// The null check comes first because getStringExtra returns null for a missing extra; null
		// and any value other than "SNS" take the detail-page branch.
		if(contents_type != null && contents_type.equals("SNS")){
			
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getIntent().getIntExtra(PushDialogActivity.INTENT_KEY_PUSH_ID, R.string.app_name));
			
			// The notification cancelled just above is looked up by push_id, with the resource id
			// of app_name as the default. The dialog is themed through a ContextThemeWrapper
			// because this branch never sets a content view.
			AlertDialog.Builder dialogBuilder = new
		            AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogTheme));
			dialogBuilder.setTitle(getString(R.string.app_name));
			dialogBuilder.setMessage(getIntent().getStringExtra(INTENT_KEY_PUSH_TITLE));
			// Reports the read, then opens the link extra with ACTION_VIEW in whichever app
			// handles it, and closes this activity.
			dialogBuilder.setPositiveButton(getString(R.string.dialog_detail), new DialogInterface.OnClickListener() {
				@Override
		        public void onClick(DialogInterface dialog, int id) {
					pushStatusUpdate();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra(INTENT_KEY_PUSH_LINK)));
					startActivity(intent);
					finish();
		        }
		    });
			dialogBuilder.setNegativeButton(getString(R.string.dialog_close_text), new DialogInterface.OnClickListener() {
				@Override
		        public void onClick(DialogInterface dialog, int id) {
					pushStatusUpdate();
					finish();
		        }
		    });
			// Back or a touch outside dismisses the dialog without a button, so the read is still
			// reported and the activity still finishes.
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pushStatusUpdate();
					finish();
				}
			});
			dialogBuilder.show();
			
		}else{
			
			setContentView(R.layout.activity_push_dialog);
			// The main layout stays hidden behind the progress dialog until the detail response or
			// an error arrives.
			findViewById(R.id.layMain).setVisibility(View.INVISIBLE);
			
			//---------------------------------------------------------------------
			// プログレス開始
			//---------------------------------------------------------------------
			final ProgressDialogEx loading = new ProgressDialogEx(this);
			loading.show();
			
			
			//---------------------------------------------------------------------
			// プッシュ詳細取得
			//---------------------------------------------------------------------
			String url = String.format(
					"http://api.example/api/push/detail?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pk=%3$s&act=%4$s",
					SharedData.getUUID(getApplicationContext()),
					StringUtil.url2encode(SharedData.getUA(getApplicationContext())),
					getIntent().getStringExtra(INTENT_KEY_PUSH_KEY),
					"receive"
				);
			// The URL carries the device UUID, the URL-encoded stored user agent, the push key and
			// act=receive, whereas pushStatusUpdate sends act=read.
			DeployUtil.debugLog(this,"API_URL_PUSH_DETAIL",url);
	
			JsonObjectRequest jpr = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@SuppressLint("SetJavaScriptEnabled") @Override
				public void onResponse(JSONObject response) {
					if (loading.isShowing()) {
						loading.dismiss();
					}
					findViewById(R.id.layMain).setVisibility(View.VISIBLE);
					
					try {
						// The layout is inflated again, which replaces the views found before, so
						// layMain is made visible a second time below on the new views.
						setContentView(R.layout.activity_push_dialog);
						// The server's contents_type replaces the intent value, and OnClickConfirm
						// saves this value.
						contents_type = response.getString("contents_type");
						
						TextView txtShopName = (TextView) findViewById(R.id.txtShopName);
						txtShopName.setText(response.getString("shop_name"));
						TextView txtSendDate = (TextView) findViewById(R.id.txtSendDate);
						txtSendDate.setText(response.getString("send_date"));
						
						findViewById(R.id.layMain).setVisibility(View.VISIBLE);
						WebView webView = (WebView) findViewById(R.id.webView);
						// A plain WebViewClient keeps page navigation inside this WebView.
						// JavaScript is enabled and the app's stored user agent is used for the
						// page.
						webView.setWebViewClient(new WebViewClient());
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setPluginsEnabled(true);
						webView.getSettings().setSaveFormData(true);
						webView.getSettings().setUserAgentString(SharedData.getUA(getApplicationContext()));
						webView.loadUrl(StringUtil.null2string(response.getString("link")));
						
						
					} catch (Exception e) {
						// A missing key such as shop_name makes getString throw; the catch only
						// shows the network-error toast and leaves the activity open on whatever
						// was already set.
						Toast.makeText(getApplicationContext(), getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (loading.isShowing()) {
						loading.dismiss();
					}
					// The buttons stay within reach: close, or confirm to open the detail in the main screen
					findViewById(R.id.layMain).setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(), getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
				}
			});
			
			jpr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,	DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			
			rq.add(jpr);
			rq.start();
		}
	}
	
	
	/**
	 * The onResume, onStart, onStop and onPause overrides only call through to the superclass.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Once a read report has been queued, the queue is left running so that request can
		// complete, and its own listeners stop rq. Otherwise a pending detail fetch is dropped by
		// stopping the queue.
		if (!isSending) {
			rq.stop();
		}
	}
	
    /**
     * Closes without a read report: it clears the notification and the saved push key, then
     * finishes.
     */
    public void OnClickClose(View v) {
        //ステータスバーの内容を消去
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getIntent().getIntExtra(PushDialogActivity.INTENT_KEY_PUSH_ID, R.string.app_name));
        
        SharedData.setPushKey(getApplicationContext(), null);
		finish();
	}
	
    /**
     * Reports the read, stores contents_type as the event type, then brings WebViewActivity
     * forward with the push key. FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing instance in the
     * task to the front instead of stacking a new one.
     */
    public void OnClickConfirm(View v) {
        //ステータスバーの内容を消去
    	((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getIntent().getIntExtra(PushDialogActivity.INTENT_KEY_PUSH_ID, R.string.app_name));
        
        pushStatusUpdate();
        SharedData.setEventType(PushDialogActivity.this, contents_type);
        
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        intent.putExtra(PushDialogActivity.INTENT_KEY_PUSH_KEY, pushKey);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

    /**
     * Sends the act=read report for pushKey and clears the saved push key. Here the user agent
     * comes from a new WebView's default settings, not from SharedData as in the detail fetch.
     */
    private void pushStatusUpdate(){
		String url = String.format(
				"http://api.example/api/push?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pk=%3$s&act=%4$s",
				SharedData.getUUID(getApplicationContext()),
				StringUtil.url2encode(new WebView(getApplicationContext()).getSettings().getUserAgentString()),
				pushKey,
				"read"
			);
		DeployUtil.debugLog(this,"API_URL_PUSH",url);

		SharedData.setPushKey(getApplicationContext(), null);
		// Set before the request is queued because every caller calls finish() right after this
		// method, and onDestroy then checks this flag to keep rq running.
		isSending = true;
		rq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Both outcomes stop the shared queue, which also halts any other request still
				// pending on it.
				rq.stop();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				rq.stop();
			}
		}));
		rq.start();
    }
    
}
