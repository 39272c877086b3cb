/*
 * Refreshes one shop's stored record from the shop detail API for WebViewActivity. load queues one
 * request at a time, guarded by isLoading, which both listeners clear. On a "000" status the
 * response replaces the shop's row in DataProvider.URI_M_SHOP: the row is deleted by id and the
 * fetched fields are inserted. If no marker was passed in, the activity is then asked to set one.
 * Other statuses and missing fields end without a toast, except the "801" message; transport
 * errors show the network-error toast.
 */
package com.prilaria.couponland.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.Marker;
import com.prilaria.couponland.WebViewActivity;
import com.prilaria.couponland.common.DeployUtil;
import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.common.StringUtil;
import com.prilaria.couponland.db.DataProvider;
import com.prilaria.couponland.ta00140.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopApi {
	private WebViewActivity context = null;
	private RequestQueue rq = null;
	/**
	 * Null means no marker exists yet for this shop, and a successful response then calls
	 * context.setMarker().
	 */
	private Marker marker = null;
	private boolean isLoading = false;
	private String shopId = null;
	public ShopApi (WebViewActivity context, RequestQueue requestQueue, Marker marker, String shopId){
		this.context = context;
		this.marker = marker;
		this.shopId = shopId;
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
			isLoading = false;
			try {
				String statusCode = response.getString("statusCode");
	    		if("801".equals(statusCode) && response.has("message")) {
					Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
	    		}
				
				// Only "000" counts as success. Any other status, even after the "801" message
				// toast, skips the database update through the catch below.
				if(!"000".equals(statusCode)){throw new Exception();}
	        	
	        	//----------------------------------------------------------------
	        	// API成功なら該当店舗レコードを削除→INSERTする。
	        	//----------------------------------------------------------------
				//削除
				ContentResolver  contentResolver  =  context.getContentResolver();
				// The delete matches the requested shopId, quoted by StringUtil.singlequote, while
				// the inserted row takes its id from the response.
				String where="id = " + StringUtil.singlequote(shopId);
				contentResolver.delete(DataProvider.URI_M_SHOP, where,null);
				//INSERT
	        	contentResolver  =  context.getContentResolver();
	        	// Each of the ten getString calls below throws if its key is absent. The catch is
	        	// then reached with the delete above already done and no insert.
	        	ContentValues values = new ContentValues();
	        	values.put("id",response.getString("id"));
	        	values.put("name",response.getString("name"));
	        	values.put("description",response.getString("description"));
	        	values.put("address1",response.getString("address1"));
	        	values.put("address2",response.getString("address2"));
	        	values.put("lat",response.getString("lat"));
	        	values.put("lng",response.getString("lng"));
	        	values.put("app_version",response.getString("app_version"));
	        	values.put("download_url",response.getString("download_url"));
	        	values.put("reserve_url",response.getString("reserve_url"));
	        	// tracking_id is optional and stored only when the response has it.
	        	if(response.has("tracking_id")) {
		        	values.put("tracking_id",response.getString("tracking_id"));
	        	}
	        	contentResolver.insert(DataProvider.URI_M_SHOP, values);
				if(marker==null){
					context.setMarker();
				}
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        } catch (Exception e) {
	        }
	    }
	};
	
	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		 public void onErrorResponse(VolleyError error) {
		 	isLoading=false;
			Toast.makeText(context, context.getString(R.string.msg_volley_error),Toast.LENGTH_SHORT).show();
		 }
	};
	
	
	//---------------------------------------------------------------------------------------------------
	// API実行
	//---------------------------------------------------------------------------------------------------
	public void load() {
		String url = String.format(
				"http://api.example/api/shop/detail?key=YOUR_API_KEY&sid=%1$s&uid=%2$s&ua=%3$s",
				shopId,
				SharedData.getUUID(context),
				StringUtil.url2encode(SharedData.getUA(context))
			);
		DeployUtil.debugLog(context,"API_URL_SHOP_DETAIL",url);
		// A call while a request is in flight is ignored.
		if(!isLoading){
			isLoading = true;
			JsonObjectRequest jpr = new JsonObjectRequest(url, null, responseListener, errorlistener);
			jpr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,	DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			rq.add(jpr);
			rq.start();
		}
	}
}
