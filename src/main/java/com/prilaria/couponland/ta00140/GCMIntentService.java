/*
 * Handles GCM callbacks for the app. On registration it loads UserRegistApi through a new Volley
 * queue. On a message it checks the push setting and the stored push key, wakes the screen, stores
 * the new key, may open PushDialogActivity, posts a notification keyed by push id, and reports
 * receipt to the push API. The stored push key is the state shared across messages: a message
 * whose key equals it is dropped. Unregister and error callbacks only reach sendMessage, which
 * discards its text.
 */
package com.prilaria.couponland.ta00140;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gcm.GCMBaseIntentService;
import com.prilaria.couponland.PushDialogActivity;
import com.prilaria.couponland.api.UserRegistApi;
import com.prilaria.couponland.common.DeployUtil;
import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.common.StringUtil;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * These keys are read from the incoming GCM intent and reused as extra names on the intent
	 * sent to PushDialogActivity.
	 */
	public static final String PUSH_PARAM_PUSH_ID = "push_id";
	public static final String PUSH_PARAM_PUSH_KEY = "push_key";
	public static final String PUSH_PARAM_TITLE = "title";
	public static final String PUSH_PARAM_CONTENTS_TYPE = "contents_type";
	public static final String PUSH_PARAM_SNS_LINK = "link";
	
	/**
	 * Set only in onRegistered for the registration call; onMessage builds its own local queue
	 * instead.
	 */
	private RequestQueue rq = null;

	
	public GCMIntentService ()
	{
		super("YOUR_GCM_SENDER_ID");
	}
  
    /**
     * Method called on device registration
     * 
     * 端末登録が成功した場合、ユーザー登録APIを呼び出す
     * 
     */
    @Override
    public void onRegistered(Context context, String registrationId)
    {
    	// プッシュキーを取得
    	rq = Volley.newRequestQueue(getApplicationContext());
    	// Built on the application context and the queue just created, then loaded at once.
    	UserRegistApi api = new UserRegistApi(getApplicationContext(), rq, "140");
    	api.load();

    }

    /**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        sendMessage("C2DM Unregistered");
    }

    /**
     * Method called on Error
     **/
    @Override
    public void onError(Context context, String errorId)
    {
        sendMessage("error:" + errorId);
    }

    /**
     * Method called on receiving a new message from GCM
     */
    @Override
    protected void onMessage(Context context, Intent intent)
    {
    	// プッシュが許可されていない場合は何もしない
    	if( SharedData.getPush(context) == false )
    		return;
    	
    	String title = intent.getStringExtra(PUSH_PARAM_TITLE);
    	// A missing or non-numeric push_id extra makes valueOf throw here, before the push key is
    	// stored or anything is shown.
    	int push_id = Integer.valueOf(intent.getStringExtra(PUSH_PARAM_PUSH_ID));
    	String push_key = intent.getStringExtra(PUSH_PARAM_PUSH_KEY);
    	String contents_type = StringUtil.null2string(intent.getStringExtra(PUSH_PARAM_CONTENTS_TYPE));
    	String link = intent.getStringExtra(PUSH_PARAM_SNS_LINK);

    	// プッシュキー重複対応
    	// 端末のプッシュキー保管内容と違う場合のみプッシュ表示を行う
    	if( SharedData.getPushKey(context).equals(push_key) )
    		return;
    	
    	// ScreenOn
    	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		@SuppressWarnings("deprecation")
		PowerManager.WakeLock wakelock = pm.newWakeLock(
		PowerManager.FULL_WAKE_LOCK |     			// スクリーン・キーボードBright
		PowerManager.ACQUIRE_CAUSES_WAKEUP | 		// 取得時に画面を点灯
		PowerManager.ON_AFTER_RELEASE, 				// offタイミングを遅延
		getPackageName());
		// Held for the rest of onMessage and released at its end.
		wakelock.acquire();
    	
    	// Stored before display, so a later message carrying the same key is dropped by the check
    	// above; the URL below also reads this value back as pk.
    	SharedData.setPushKey(context, push_key);
    	
        // Show the notification
    	Intent boot = new Intent();
    	boot.setClassName(getPackageName(), PushDialogActivity.class.getName());
    	// NEW_TASK is required because the activity is started from a service, not from an
    	// activity context.
    	boot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	// Push id, key and type are always attached; title and link are added only for SNS
    	// messages.
    	boot.putExtra(PUSH_PARAM_PUSH_ID, push_id);
    	boot.putExtra(PUSH_PARAM_PUSH_KEY, push_key);
    	boot.putExtra(PUSH_PARAM_CONTENTS_TYPE, contents_type);
		if(contents_type.equals("SNS"))
		{
			boot.putExtra(PUSH_PARAM_TITLE, title);
			boot.putExtra(PUSH_PARAM_SNS_LINK, link);
			boot.putExtra(PUSH_PARAM_CONTENTS_TYPE, contents_type);
		}
		
		// メッセージ表示が有効な場合のみダイアログを起動する
		if( SharedData.getMessage(context) ){
			// The notification below is posted whether or not this dialog is started.
			startActivity(boot);
		}
		
		int icon = R.drawable.ic_notification;
		String tickerText = title;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		
		String contentTitle = getString(R.string.app_name);
		String contentText = title;
		// Using push_id as request code gives each push id its own PendingIntent; for a repeated
		// id, flags 0 returns the existing one with its original extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, push_id, boot, 0);
		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.ledOnMS = 3000;	// 3秒間 ON
		notification.ledOffMS = 1000;	// 1秒間 OFF
		// Plain assignment leaves only FLAG_SHOW_LIGHTS set, which makes the ledOnMS and ledOffMS
		// timings take effect.
		notification.flags = Notification.FLAG_SHOW_LIGHTS;
		notification.number++;

		if(SharedData.getSound(context))
			notification.defaults |= Notification.DEFAULT_SOUND;
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// A later push with the same id replaces this notification, while different ids appear
		// side by side.
		mNotificationManager.notify(push_id, notification);

		// Reports the "receive" action with the device UUID, the URL-encoded user agent and the
		// push key stored above.
		String url = String.format("http://api.couponapp.example/api/push?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pk=%3$s&act=%4$s",
				SharedData.getUUID(getApplicationContext()),
				StringUtil.url2encode(SharedData.getUA(getApplicationContext())),
				SharedData.getPushKey(getApplicationContext()),
				"receive");

		DeployUtil.debugLog(this, "API_URL_PUSH", url);

		// A fresh queue per message; both listeners stop it once the single request ends, whether
		// it succeeds or fails.
		final RequestQueue rq = Volley.newRequestQueue(
				getApplicationContext());

		JsonObjectRequest request = new JsonObjectRequest(
				url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						rq.stop();
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						rq.stop();
					}
				});
		rq.add(request);
		rq.start();
		
		// Released as soon as the request is queued; the response arrives later on the queue's own
		// threads.
		wakelock.release();
    }
    
    /**
     * Receives the unregister and error text and discards it.
     */
    private void sendMessage(String msgs)
    {
        //Do nothing
    }
}
