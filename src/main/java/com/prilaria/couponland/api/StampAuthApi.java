/*
 * Sends a stamp authorization code for one shop and passes the server's statusCode and stamp_url
 * back to the owning StampAuthDialogFragment through result. It uses the fragment's activity as
 * context for toasts, the UUID and a new queue. There is no in-flight guard, so each load call
 * queues another request, tagged with the fragment.
 */
package com.prilaria.couponland.api;

import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.prilaria.couponland.common.DeployUtil;
import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.fragment.StampAuthDialogFragment;
import com.prilaria.couponland.ta00140.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StampAuthApi {
	private StampAuthDialogFragment context = null;
	private RequestQueue rq = null;
	private String shopId = null;
	public StampAuthApi (StampAuthDialogFragment context, RequestQueue requestQueue, String shopId){
		this.context = context;
		this.shopId = shopId;
		if(requestQueue == null){
			// Built from the fragment's activity, so the fragment must be attached when no queue
			// is passed in.
			rq = Volley.newRequestQueue(context.getActivity());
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
	    	try {
	    		statusCode = response.getString("statusCode");
	    		// stamp_url is optional, and an empty string is passed on when the response lacks
	    		// it.
	    		String stampUrl = "";
	    		if(response.has("stamp_url")) {
	    			stampUrl = response.getString("stamp_url");
	    		}
	    		context.result(statusCode, stampUrl);
	        } catch (JSONException e) {
	        	// A missing statusCode ends here: the trace is printed, and no toast or result
	        	// call reaches the dialog.
	        	e.printStackTrace();
	        } catch (Exception e) {
				// Reached when result itself throws; statusCode is already set at that point.
				Toast.makeText(context.getActivity(), "エラー: " + statusCode, Toast.LENGTH_LONG).show();
	        }
	    }
	};
	
	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		 public void onErrorResponse(VolleyError error) {
			Toast.makeText(context.getActivity(), context.getString(R.string.msg_volley_error),Toast.LENGTH_SHORT).show();
		 }
	};
	
	//---------------------------------------------------------------------------------------------------
	// API実行
	//---------------------------------------------------------------------------------------------------
	public void load(String authCode) {
		String url = String.format(
				"http://api.example/api/stamp/codestamp?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&code=%3$s",
				shopId,
				SharedData.getUUID(context.getActivity()),
				authCode
			);
		DeployUtil.debugLog(context.getActivity(),"API_URL_STAMP_AUTH_CODE",url);

		JsonObjectRequest jpr = new JsonObjectRequest(url, null, responseListener, errorlistener);
		// Tagging with the fragment allows the queue's cancelAll to cancel this fragment's
		// requests by tag.
		jpr.setTag(context);
		rq.add(jpr);
		rq.start();
	}
}
