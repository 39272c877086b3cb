/*
 * Sends the user's account form values to the registration endpoint for one shop on behalf of an
 * AccountDialogFragment. It calls the fragment's result on "000" and re-enables the dialog's
 * create button on any failure. Callers hand over the form as name/value pairs with setParam
 * before load. load appends them to the base query of shop id and device UUID, tags the request
 * with the fragment and queues it. Every failure path ends with the create button enabled again so
 * the form can be resent: the error listener, a missing JSON key, or a code other than "000".
 */
package com.prilaria.couponland.api;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.prilaria.couponland.common.DeployUtil;
import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.fragment.AccountDialogFragment;
import com.prilaria.couponland.ta00140.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSegmentApi {
    private AccountDialogFragment context = null;
    private RequestQueue rq = null;
    /**
     * Extra query parameters. While this is null, load sends only the shop id and the UUID.
     */
    private ArrayList<NameValuePair> params = null;
    private String shopId = null;

    public UserSegmentApi(AccountDialogFragment context ,RequestQueue rq, String shopId) {
        this.context = context;
        this.shopId = shopId;
        if (rq == null) {
            this.rq = Volley.newRequestQueue(context.getActivity());
        }else{
            this.rq = rq;
        }
    }

    private Response.Listener<JSONObject> authListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String responseCode = null;
                try {
                    // The code is read once and reused. If the key is missing, it stays null and
                    // failed(null) shows "エラー: null".
                    responseCode = response.getString("statusCode");
                    if("801".equals(responseCode)) {
                        if (!response.getString("message").equals(""))
                        Toast.makeText (context.getActivity(), response.getString("message"),Toast.LENGTH_LONG).show();
                        }
                    if("000".equals(responseCode)){
                        context.result();
                    }else{
                        throw new Exception();
                    }
                } catch (JSONException e) {
                    failed(responseCode);
                } catch (Exception e) {
                    failed(responseCode);
                }
            }
        };
    private Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context.getActivity(), context.getString(R.string.msg_volley_error),Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                // getDialog must still return a dialog here, so the reply is expected while the
                // dialog is showing.
                context.getDialog().findViewById(R.id.create_button).setEnabled(true);
            }
        };

    // 801 has shown the server's message already; the user may send the form again.
    private void failed(String responseCode) {
        if (!"801".equals(responseCode)) {
            Toast.makeText(context.getActivity(), "エラー: " + responseCode, Toast.LENGTH_LONG).show();
        }
        // Runs for every failure, including "801", so the button comes back whether or not an
        // error toast was shown.
        context.getDialog().findViewById(R.id.create_button).setEnabled(true);
    }

    /**
     * The caller's list itself is kept, so changes made to it after this call but before load
     * still appear in the request.
     */
    public void setParam(ArrayList<NameValuePair> nameValuePairArr){
        this.params = nameValuePairArr;
    }

    public void load() {
        String url =String.format("http://api.service.example/api/user/regist?key=YOUR_API_KEY&msid=%1$s&uid=%2$s", this.shopId, SharedData.getUUID(context.getActivity()));
        if(this.params!=null){
            // URLEncodedUtils.format encodes each name and value as UTF-8 and joins the pairs with
            // "&". For example, pairs (sex, 1) and (age, 30) add "&sex=1&age=30".
            url+= "&" + URLEncodedUtils.format(params, "UTF-8");
        }
        DeployUtil.debugLog(context.getActivity(),"API_URL_REGIST_SEGMENT",url);
        //リクエストに対してレスポンスリスナーとエラーリスナーを登録して送信
        JsonObjectRequest jpr = new JsonObjectRequest(url, null, authListener, errorlistener);
        // Tagging with the fragment lets every request it started be cancelled together through
        // the queue's cancelAll with the same tag.
        jpr.setTag(context);
        jpr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        rq.add(jpr);
        rq.start();
    }

}
