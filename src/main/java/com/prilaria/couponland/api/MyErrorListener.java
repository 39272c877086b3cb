/*
 * A Fragment exposing a Volley error listener that shows the error's text in a long toast.
 */
package com.prilaria.couponland.api;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

//---------------------------------------------------------------------------------------------------
//リクエスト エラー設定
//---------------------------------------------------------------------------------------------------
public class MyErrorListener extends Fragment {
	/**
	 * getActivity() is read when the error arrives, so the fragment has to be attached at that
	 * moment for the toast to get a context.
	 */
	public Response.ErrorListener errorlistener = new Response.ErrorListener() {
		 public void onErrorResponse(VolleyError error) {
			Toast.makeText(getActivity(), error.toString(),Toast.LENGTH_LONG).show();
		 }
	};
}
