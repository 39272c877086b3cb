/*
 * Registers this device with the server for one shop, sending the shop id, the device UUID, the
 * GCM registration id and the user agent. Each successful registration is counted in SharedData.
 * load sends one GET request through the queue chosen in the constructor. The reply listener
 * checks statusCode: "000" bumps the stored started count, and any other code toasts an error. Any
 * Android Context is enough, since nothing here calls back into an activity or fragment.
 */
package com.prilaria.couponland.api;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gcm.GCMRegistrar;
import com.prilaria.couponland.common.DeployUtil;
import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.common.StringUtil;
import com.prilaria.couponland.ta00140.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistApi {
    private Context context = null;
    private RequestQueue rq = null;
    private String shopId = null;

    public UserRegistApi(Context context,RequestQueue rq, String shopId) {
        this.context = context;
        this.shopId = shopId;
        if (rq == null) {
            // A null queue makes the instance create its own from the given context.
            this.rq = Volley.newRequestQueue(this.context);
        }else{
            this.rq = rq;
        }
    }

    private Response.Listener<JSONObject> authListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String responseCode = null;
                try {
                    responseCode = response.getString("statusCode");
                    // "801" toasts its non-empty message, then skips the count bump and is
                    // followed by "エラー: 801".
                    if("801".equals(response.getString("statusCode"))) {
                        if (!response.getString("message").equals(""))
                        Toast.makeText (context, response.getString("message"),Toast.LENGTH_LONG).show();
                    }
                    if("000".equals(response.getString("statusCode"))){

                        // The stored counter is read, incremented and written back, so a stored 2
                        // becomes 3. Two successful loads add two.
                        SharedData.setStarted(context,SharedData.getStarted(context)+1);

                    }else{
                        throw new Exception();
                    }
                } catch (JSONException e) {

                } catch (Exception e) {
                    Toast.makeText(context,"エラー: "+responseCode,Toast.LENGTH_LONG).show();
                }
            }
        };
    private Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, context.getString(R.string.msg_volley_error),Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        };


    public void load() {
        // The GCM registration id is read when load runs, so the request carries whatever
        // GCMRegistrar holds at that moment. The user agent passes through StringUtil.url2encode
        // before it goes into the query.
        String url =String.format("http://api.service.example/api/user/regist?key=YOUR_API_KEY&msid=%1$s&uid=%2$s&rid=%3$s&ua=%4$s", shopId, SharedData.getUUID(context), GCMRegistrar.getRegistrationId(context),StringUtil.url2encode(SharedData.getUA(context)));
        DeployUtil.debugLog(context,"API_URL_SHOP_DETAIL",url);
        //リクエストに対してレスポンスリスナーとエラーリスナーを登録して送信
        JsonObjectRequest jpr = new JsonObjectRequest(url, null, authListener, errorlistener);
        jpr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        rq.add(jpr);
        rq.start();
    }

}
