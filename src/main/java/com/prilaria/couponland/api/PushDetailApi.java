/*
 * Fetches one push's detail for WebViewActivity and routes its link. For contents_type "3" or "4"
 * the link opens in an outside viewer in a new task; for any other type the activity is switched
 * to its push-detail state and the link loads into the given WebView. load builds an act=read URL
 * and queues at most one request at a time, guarded by isLoading, which both listeners clear. It
 * uses the caller's queue when one is given, or else a new one.
 */
package com.prilaria.couponland.api;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.prilaria.couponland.WebViewActivity;
import com.prilaria.couponland.common.DeployUtil;
import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.common.StringUtil;
import com.prilaria.couponland.ta00140.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDetailApi {
	private WebViewActivity context = null;
	private RequestQueue rq = null;
	private WebView webview = null;
	/**
	 * True from queuing until either listener runs; a load() call in between builds the URL but
	 * sends nothing.
	 */
	private boolean isLoading = false;
	public PushDetailApi (WebViewActivity context, RequestQueue requestQueue, WebView webview){
		this.context = context;
		this.webview = webview;
		if(requestQueue == null){
			rq = Volley.newRequestQueue(this.context);
		}else{
			rq = requestQueue;
		}
	}
	//---------------------------------------------------------------------------------------------------
	// リクエスト レスポンス設定
	//---------------------------------------------------------------------------------------------------
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
	    @Override
	    public void onResponse(JSONObject response) {
			String statusCode = null;
			isLoading = false;
			
	    	try {
	    		statusCode = response.getString("statusCode");
	    		// A "801" status with a message shows that message, but processing still goes on
	    		// to contents_type and link.
	    		if("801".equals(statusCode) && response.has("message")) {
					Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
	    		}

	    		String contentsType = response.getString("contents_type");	
	            String link = response.getString("link");
	            if (contentsType.equals("3") || contentsType.equals("4")){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					// FLAG_ACTIVITY_NEW_TASK is needed because the viewer is started from the
					// application context rather than from the activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(intent);
				}else{
					context.setPushDetail();
		            webview.loadUrl(StringUtil.null2string(link));
				}
	        } catch (JSONException e) {
	        	e.printStackTrace();
				// statusCode is still null in this toast when the statusCode key itself was
				// missing.
				Toast.makeText(context, "エラー: " + statusCode, Toast.LENGTH_LONG).show();
	        } catch (Exception e) {
				Toast.makeText(context, "エラー: " + statusCode, Toast.LENGTH_LONG).show();
	        }
	    }
	};
	
	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		 public void onErrorResponse(VolleyError error) {
		 	isLoading = false;
			Toast.makeText(context, context.getString(R.string.msg_volley_error),Toast.LENGTH_SHORT).show();
		 }
	};
	
	
	//---------------------------------------------------------------------------------------------------
	// API実行
	//---------------------------------------------------------------------------------------------------
	public void load(String pushKey) {
		String url = String.format(
				"http://api.example/api/push/detail?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pk=%3$s&act=%4$s",
				SharedData.getUUID(context),
				StringUtil.url2encode(SharedData.getUA(context)),
				pushKey,
				"read"
			);
		DeployUtil.debugLog(context,"API_URL_PUSH_DETAIL",url);

		if(!isLoading){
			isLoading = true;
			JsonObjectRequest jpr = new JsonObjectRequest(url, null, responseListener, errorlistener);
			jpr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,	DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			rq.add(jpr);
			rq.start();
		}
	}
}
