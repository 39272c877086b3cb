/*
 * Startup screen that, on first run, asks the server for a one-time link before registering the
 * device, and then moves on to WebViewActivity. onCreate reads the couponlandapp preference: while
 * it is not true, promCheck queries the server, opens dp_url once and sets the flag, and every
 * path through promCheck ends in registUID. registUID starts GCM registration when no registration
 * id is stored, or runs UserRegistApi when one is. In both cases it schedules splashHandler 1.5
 * seconds later to open the main screen.
 */
package com.prilaria.couponland;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gcm.GCMRegistrar;
import com.prilaria.couponland.api.UserRegistApi;
import com.prilaria.couponland.common.GC;
import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.ta00140.R;

import org.json.JSONObject;

public class SplashActivity extends Activity {

	/**
	 * Created lazily by whichever of promCheck or registUID needs it first, then shared.
	 */
	private RequestQueue rq = null;
	
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.splash);
		SharedData.getUA(getApplicationContext());
		// These GCM checks throw if the device or the manifest cannot use GCM, which stops startup
		// before registUID.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		
	    SharedPreferences pref = 
                PreferenceManager.getDefaultSharedPreferences(this);
	    // The flag defaults to false, so a fresh install goes through promCheck first; once it is
	    // true, startup goes straight to registUID.
	    if(!pref.getBoolean("couponlandapp", false)){
	    	promCheck();
	    }else{
		    registUID();
	    }
	}
	
	private void registUID(){
		String regId = GCMRegistrar.getRegistrationId(this.getApplicationContext ());
		Log.d("SplashActivity", GCMRegistrar.getRegistrationId(this.getApplicationContext ()));
		// An empty id means the device is not registered yet. Registration is started here and GCM
		// delivers the id asynchronously, so UserRegistApi runs only when an id is already stored.
		if (regId.equals("")) {
			String SENDER_ID = "YOUR_GCM_SENDER_ID";
		    GCMRegistrar.register(this.getApplicationContext(), SENDER_ID);
		}else{
		    // RequestQueue
		    //----------------------------------
		    if(rq==null){rq = Volley.newRequestQueue(this.getApplicationContext());}
		    UserRegistApi uraApi = new UserRegistApi(this.getApplicationContext(), rq, "140");
		    uraApi.load();
		}
		// The move to the main screen is scheduled on both branches and does not wait for
		// registration or the API call.
		Handler hdl = new Handler();
		hdl.postDelayed(new splashHandler(), 1500);
	}
	
	private void promCheck(){
	    if(rq==null){rq = Volley.newRequestQueue(this.getApplicationContext());}
	    // Every outcome calls registUID, including a non-000 status, an already set flag, a
	    // missing dp_url or a network error.
	    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(String.format("http://api.example/couponland.php?sid=%1$s","140"), null, new Response.Listener<JSONObject>() {
	        @Override
	        public void onResponse(JSONObject response) {
		        try {
		        	if(!"000".equals(response.getString("statusCode"))){
		        		throw new Exception();
		        	}
		            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
				    // The flag is checked again when the response arrives, so the link opens at
				    // most once even if the flag was set in the meantime.
				    if(pref.getBoolean("couponlandapp", false)){
				        throw new Exception();
				    }
		        	String dpUrl = response.getString("dp_url");
		        	if(dpUrl == null ){throw new Exception();}
		            Uri uri = Uri.parse(dpUrl);
		            Intent i = new Intent(Intent.ACTION_VIEW, uri);
		            startActivity(i);
		            // The flag is written only after the link was passed to startActivity.
		            // commit() stores it synchronously.
		            PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).edit().putBoolean("couponlandapp", true).commit();
		            registUID();
		        } catch (Exception e) {
		        	registUID();
		        }
	        }
	    }, new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
		    	registUID();
	        }
	    });
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,	DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	    rq.add(jsonObjectRequest);
		rq.start();

	}
	
	/**
	 * Runs on the main thread through the Handler. It opens WebViewActivity and finishes the
	 * splash so that Back does not return to it.
	 */
	class splashHandler implements Runnable {
	    public void run() {
	        new GC();
	        
	        //メイン画面へ遷移
			Intent intent = new Intent(SplashActivity.this.getApplication(), WebViewActivity.class);
		    startActivity(intent);
		    finish();
	    }
    }

}
