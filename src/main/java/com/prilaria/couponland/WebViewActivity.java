/*
 * Shows one shop's mobile pages inside a WebView, with a footer that switches between web pages, a
 * native map with the shop's marker and a settings panel whose toggles are sent to a server.
 * onCreate resolves shopId, modelType and pageMode from the launching intent before setWebView
 * runs, because the initial page choice and every page URL depend on them. One Volley queue is
 * shared by this activity and every API helper it creates. The shop record is read lazily from a
 * content provider and cached in a field that the map, navigation and analytics all use. onResume
 * also opens push details when a stored event type asks for it.
 */
package com.prilaria.couponland;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ShareCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.prilaria.couponland.api.PushDetailApi;
import com.prilaria.couponland.api.ShopApi;
import com.prilaria.couponland.api.StampResetApi;
import com.prilaria.couponland.api.TicketLoadApi;
import com.prilaria.couponland.common.DeployUtil;
import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.common.StringUtil;
import com.prilaria.couponland.db.DataProvider;
import com.prilaria.couponland.db.ShopDto;
import com.prilaria.couponland.fragment.AccountDialogFragment;
import com.prilaria.couponland.ta00140.R;

import org.json.JSONObject;

/**
 * Web pages run with JavaScript enabled; navigation inside the WebView is handled by
 * MyWebViewClient, which receives this activity and the shop id.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity
extends FragmentActivity {
    /**
     * Camera target used when the map is set up before any shop record has been cached.
     */
    private static final LatLng TOKYO = new LatLng(35.681382, 139.766084);
    /**
     * Intent extra keys read in onCreate; a caller that sends a non-empty model type must also
     * send the shop id and mode.
     */
    public static final String INTENT_SHOP_ID = "shop_id";
    public static final String INTENT_MODE = "mode";
    public static final String INTENT_MODEL_TYPE = "model_type";
    public static final String INTENT_SHOP_NAME = "shop_name";
    /**
     * Result code returned by OnClickAppHome so the calling activity can tell a home request apart
     * from a plain back.
     */
    public static final int STATUS_RESULT_APP_HOME = 2;
    public static final String MODEL_TYPE_CHAIN = "chain";
    private AlertDialog alertNetWork;
    private AlertDialog alertGps;
    /**
     * Holds the stamp-reset dialog builder while that dialog is open; a non-null value stops
     * resetStamp from opening a second dialog.
     */
    private AlertDialog.Builder alertDialogBuilder = null;
    /**
     * Zoom level shared by the initial camera move in setMap and the animation in setMarker.
     */
    private float mapZoom = 16.0f;
    /**
     * Cached shop record, filled only by getLocalShopData; null means it has not been read yet or
     * the provider had no row.
     */
    private ShopDto shop = null;
    private RequestQueue rq = null;
    private WebView webView;
    private PushDetailApi pushDetailApi = null;
    private ShopApi shopApi = null;
    private TicketLoadApi ticketLoadApi = null;
    private String shopId = null;
    private String modelType = null;
    private String pageMode = null;
    private GoogleMap map;
    /**
     * Created once, on the first setMarker call that finds shop data, and reused after that.
     */
    private Marker shopMarker;

    /**
     * Sets up the layout, starts the location service and resolves the shop context before
     * building the web view, because setWebView reads modelType and pageMode to pick the first
     * page.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_webview);
        this.startService(new Intent(this, LocationService.class));
        // The queue is also stopped in onStop and restarted by sendSetting, so this null check
        // only applies to the first creation.
        if (this.rq == null) {
            this.rq = Volley.newRequestQueue(this.getApplicationContext());
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.modelType = StringUtil.null2string(intent.getStringExtra(INTENT_MODEL_TYPE));
            // An empty model type marks the top-level launch: there is no back button and the
            // account dialog may be shown for the first segment.
            if (this.modelType.length() == 0) {
                this.findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);
                // The dialog always receives the same fixed shop id that shopId falls back to
                // below.
                if (SharedData.isFirstSegment(this.getApplicationContext())) {
                    AccountDialogFragment dialog = new AccountDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("shopId", "140");
                    dialog.setArguments(args);
                    FragmentManager manager = this.getSupportFragmentManager();
                    dialog.show(manager, "");
                }
            } else {
                // Only this branch sets pageMode, and setWebView reads pageMode only when
                // modelType equals MODEL_TYPE_CHAIN, so the top-level path never reads it.
                this.shopId = intent.getStringExtra(INTENT_SHOP_ID);
                this.findViewById(R.id.btnHeaderBack).setVisibility(View.VISIBLE);
                this.findViewById(R.id.btnAppHome).setVisibility(View.VISIBLE);
                this.pageMode = StringUtil.null2string(intent.getStringExtra(INTENT_MODE));
            }
        }
        // Falls back to the fixed id when no extra was given, so the page URLs below never carry a
        // null sid.
        if (this.shopId == null) {
            this.shopId = "140";
        }
        // Order matters: setWebView loads the first page, setSetting copies the saved toggle
        // states, and getShopData starts the remote shop load.
        this.setWebView();
        this.setSetting();
        this.getShopData();
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Stopping the shared queue pauses pending requests; sendSetting calls start again whenever it
     * queues a request.
     */
    public void onStop() {
        super.onStop();
        if (this.rq != null) {
            this.rq.stop();
        }
    }

    /**
     * Replaces the stored intent so that onResume, which runs after this, reads the push key from
     * the newest intent.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
    }

    /**
     * Runs on every return to the foreground, so the network check and the push handling repeat
     * each time.
     */
    public void onResume() {
        super.onResume();
        this.checkConnected();
        // The shop data is reloaded only when a GCM registration id exists and SharedData reports
        // a started value of 0.
        if (!GCMRegistrar.getRegistrationId(this.getApplicationContext()).equals("") && SharedData.getStarted(this.getApplicationContext()) == 0) {
            this.getShopData();
        }
        // The map is looked up lazily because the fragment may not have produced a map yet; setMap
        // runs only once, on the first non-null result.
        if (this.map == null) {
            this.map = ((SupportMapFragment)this.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (this.map != null) {
                this.setMap();
            }
        }
        // Event types "1" and "2" both open the push detail for the key in the current intent; the
        // type and id are then cleared so the same push is not opened again on the next resume.
        if (SharedData.getEventType(this).equals("2") || SharedData.getEventType(this).equals("1")) {
            Intent dataIntent = this.getIntent();
            String pushKey = dataIntent.getStringExtra(PushDialogActivity.INTENT_KEY_PUSH_KEY);
            this.getPushDetail(pushKey);
            SharedData.setEventType(this, "");
            SharedData.setEventId(this, "");
        }
    }

    /**
     * Clearing the cache here means pages cached under LOAD_CACHE_ELSE_NETWORK last only while the
     * activity is in the foreground.
     */
    protected void onPause() {
        super.onPause();
        this.webView.clearCache(true);
        this.webView.clearHistory();
        this.webView.clearMatches();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key is handled here only when the WebView has history; otherwise the default
     * handling finishes the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            if (this.webView == null) {
                return true;
            }
            // The settings panel can only be open while the footer Other button is selected.
            ImageButton infoBtn = (ImageButton)this.findViewById(R.id.btnFooterOther);
            if (infoBtn.isSelected()) {
                // While the settings panel is shown, back returns to the web view
                FrameLayout settingLayout = (FrameLayout)this.findViewById(R.id.laySetting);
                if (settingLayout.getVisibility() == View.VISIBLE) {
                    this.findViewById(R.id.layWebview).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.layMap).setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.laySetting).setVisibility(View.INVISIBLE);
                    return true;
                }
                // With the Other button selected but no panel showing, back steps through the page
                // history as usual.
                this.webView.goBack();
                return true;
            }
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any alert still showing is dismissed first, so at most one network alert is on screen; its
     * OK button only closes it.
     */
    protected void checkConnected() {
        if (!this.isConnected()) {
            if (this.alertNetWork != null && this.alertNetWork.isShowing()) {
                this.alertNetWork.dismiss();
            }
            this.alertNetWork = new AlertDialog.Builder(this).create();
            this.alertNetWork.setTitle(this.getString(R.string.msg_network_check_title));
            this.alertNetWork.setMessage(this.getString(R.string.msg_network_check_message));
            this.alertNetWork.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.button_ok), new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            this.alertNetWork.setOnKeyListener(new DialogInterface.OnKeyListener(){

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;
                }
            });
            this.alertNetWork.show();
        }
    }

    /**
     * A null active network, for example in airplane mode, counts as not connected.
     */
    protected boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager)this.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            return cm.getActiveNetworkInfo().isConnected();
        }
        return false;
    }

    /**
     * Reads the allowed location providers from secure settings; when neither gps nor network is
     * listed it shows an alert and returns false.
     */
    private boolean isGps() {
        String gps = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (!gps.contains("gps") && !gps.contains("network")) {
            if (this.alertGps != null && this.alertGps.isShowing()) {
                this.alertGps.dismiss();
            }
            this.alertGps = new AlertDialog.Builder(this).create();
            this.alertGps.setTitle(this.getString(R.string.msg_gps_check_title));
            this.alertGps.setMessage(this.getString(R.string.msg_gps_check_message));
            this.alertGps.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.button_ok), new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK opens the system location settings so the user can turn a provider on.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    WebViewActivity.this.startActivity(intent);
                }
            });
            this.alertGps.show();
            return false;
        }
        return true;
    }

    /**
     * A tap on an already selected Home button returns at once, so the page is not reloaded;
     * otherwise the share button is shown and the shop's top page loads.
     */
    public void OnClickHome(View view) {
        if (view.isSelected()) {
            return;
        }
        this.webViewVisible();
        this.setButtonSelected();
        this.findViewById(R.id.btnHeaderShare).setVisibility(View.VISIBLE);
        view.setSelected(true);
        this.sendAnalytics(this.getString(R.string.navi_title_home));
        // Because onCreate calls this before any shop record is cached, the analytics call above
        // sends nothing on that first load.
        this.webView.loadUrl(String.format("http://api.shopcoupon.example/sp/top?sid=%1$s", this.shopId));
    }

    /**
     * With Play Services available the native map layer replaces the web view; without it the map
     * page is loaded in the web view instead.
     */
    public void OnClickMap(View view) {
        this.sendAnalytics(this.getString(R.string.navi_title_map));
        // 0 is the success result of isGooglePlayServicesAvailable.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0) {
            this.findViewById(R.id.layWebview).setVisibility(View.INVISIBLE);
            this.findViewById(R.id.layMap).setVisibility(View.VISIBLE);
            this.findViewById(R.id.laySetting).setVisibility(View.INVISIBLE);
            ((TextView)this.findViewById(R.id.lblHeaderTitle)).setText(this.getString(R.string.navi_title_map));
            this.setButtonSelected();
            view.setSelected(true);
            this.isGps();
            this.setMarker();
        } else {
            // In both branches the GPS check only shows its alert; the map or map page is shown
            // whatever it returns.
            this.webViewVisible();
            this.setButtonSelected();
            view.setSelected(true);
            this.isGps();
            this.webView.loadUrl(String.format("http://api.shopcoupon.example/sp/map?sid=%1$s", this.shopId));
        }
    }

    /**
     * No view is passed, so every footer button is left unselected after the coupon page loads.
     */
    public void OnClickCoupon() {
        this.webViewVisible();
        this.sendAnalytics(this.getString(R.string.navi_title_coupon));
        this.setButtonSelected();
        this.webView.loadUrl(String.format("http://api.shopcoupon.example/sp/coupon?sid=%1$s", this.shopId));
    }

    /**
     * Loads the same event page as the footer version but without analytics and without selecting
     * any footer button.
     */
    public void OnClickEvent() {
        this.setButtonSelected();
        this.webView.loadUrl(String.format("http://api.shopcoupon.example/sp/event?sid=%1$s", this.shopId));
    }

    /**
     * Footer handler: shows the web view, records the event screen and marks this button as the
     * selected tab.
     */
    public void OnClickEvent(View view) {
        this.webViewVisible();
        this.sendAnalytics(this.getString(R.string.navi_title_event));
        this.setButtonSelected();
        view.setSelected(true);
        this.webView.loadUrl(String.format("http://api.shopcoupon.example/sp/event?sid=%1$s", this.shopId));
    }

    /**
     * Only switches the layers and the selection; the page content is loaded elsewhere.
     */
    public void OnClickEventDetail(View view) {
        this.webViewVisible();
        this.setButtonSelected();
        view.setSelected(true);
    }

    /**
     * Like Home, a repeat tap on the selected button is ignored; the notice URL also carries the
     * device UUID so the list can be per user.
     */
    public void OnClickPushList(View view) {
        if (view.isSelected()) {
            return;
        }
        this.webViewVisible();
        this.sendAnalytics(this.getString(R.string.navi_title_news));
        this.setButtonSelected();
        view.setSelected(true);
        this.webView.loadUrl(String.format("http://api.shopcoupon.example/sp/notice?sid=%1$s&uid=%2$s", this.shopId, SharedData.getUUID(this.getApplicationContext())));
    }

    public void OnClickPushDetail(View view) {
        this.webViewVisible();
        this.setButtonSelected();
        view.setSelected(true);
    }

    /**
     * Loads the settings page into the web view; the native settings panel handled in onKeyDown is
     * a separate layout.
     */
    public void OnClickOther(View view) {
        this.webViewVisible();
        this.sendAnalytics(this.getString(R.string.navi_title_info));
        this.setButtonSelected();
        view.setSelected(true);
        this.webView.loadUrl(String.format("http://api.shopcoupon.example/sp/setting?sid=%1$s", this.shopId));
    }

    /**
     * The shared text is the app name in brackets, then the share message, then the shop's
     * download link built from shopId.
     */
    public void OnClickHeaderShare(View view) {
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(this);
        intentBuilder.setChooserTitle(this.getString(R.string.app_name));
        String appName = this.getString(R.string.app_name);
        String msgShare = this.getString(R.string.msg_share);
        intentBuilder.setText("[" + appName + "]" + msgShare + String.format("http://api.shopcoupon.example/app/download?sid=%1$s", this.shopId));
        intentBuilder.setType("text/plain");
        intentBuilder.startChooser();
    }

    /**
     * Does nothing when no shop record is available locally, since the coordinates come from it.
     */
    public void OnClickMapNavi(View view) {
        ShopDto shopDto = this.getLocalShopData();
        if (shopDto != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The explicit class targets the Maps navigation screen; if that app or activity is
            // missing, the catch below shows a toast instead of crashing.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
            Uri uri = Uri.parse("google.navigation:///?ll=" + shopDto.getLat() + "," + shopDto.getLng() + "&q=" + Uri.encode(shopDto.getShopName()));
            intent.setData(uri);
            try {
                this.startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(this, this.getString(R.string.msg_navi_not_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The toggle is disabled until sendSetting gets a response or an error, so repeated taps
     * cannot queue overlapping requests; the value is saved before sending because the URL reads
     * it back from SharedData.
     */
    public void OnClickTogglePush(View view) {
        view.setClickable(false);
        SharedData.setPush(this.getApplicationContext(), ((ToggleButton)view).isChecked());
        this.sendSetting((ToggleButton)view);
    }

    public void OnClickToggleMessage(View view) {
        view.setClickable(false);
        SharedData.setMessage(this.getApplicationContext(), ((ToggleButton)view).isChecked());
        this.sendSetting((ToggleButton)view);
    }

    public void OnClickToggleSound(View view) {
        view.setClickable(false);
        SharedData.setSound(this.getApplicationContext(), ((ToggleButton)view).isChecked());
        this.sendSetting((ToggleButton)view);
    }

    /**
     * The tap counter lives in SharedData and goes back to 0 once the box opens, so the next
     * opening needs five new taps.
     */
    public void OnClickAbout(View view) {
        // The about box opens after five taps
        SharedData.setClickCount(this.getApplicationContext(), SharedData.getClickCount(this.getApplicationContext()) + 1);
        if (SharedData.getClickCount(this.getApplicationContext()) >= 5) {
            AboutBox.Show(this);
            SharedData.setClickCount(this.getApplicationContext(), 0);
        }
    }

    /**
     * Closes the activity without a result code, unlike OnClickAppHome.
     */
    public void OnClickPageBack(View view) {
        this.finish();
    }

    /**
     * Sets STATUS_RESULT_APP_HOME before finishing so the caller gets it.
     */
    public void OnClickAppHome(View view) {
        this.setResult(STATUS_RESULT_APP_HOME);
        this.finish();
    }

    /**
     * Loads the stamp completion page for this shop and device UUID, with no footer button
     * selected.
     */
    public void getTicketPage() {
        this.setButtonSelected();
        this.webView.loadUrl(String.format("http://api.shopcoupon.example/sp/stamp/complete?sid=%1$s&uid=%2$s", this.shopId, SharedData.getUUID(this.getApplicationContext())));
    }

    /**
     * Used by setWebView as the first page in chain stamp mode, where the footer is hidden.
     */
    public void getStampPage() {
        this.setButtonSelected();
        this.webView.loadUrl(String.format("http://api.shopcoupon.example/sp/stamp?sid=%1$s&uid=%2$s", this.shopId, SharedData.getUUID(this.getApplicationContext())));
    }

    /**
     * Clears the selection on every footer button before the caller selects one.
     */
    public void setButtonSelected() {
        this.findViewById(R.id.btnFooterHome).setSelected(false);
        this.findViewById(R.id.btnFooterMap).setSelected(false);
        this.findViewById(R.id.btnFooterEvent).setSelected(false);
        this.findViewById(R.id.btnFooterPush).setSelected(false);
        this.findViewById(R.id.btnFooterOther).setSelected(false);
        // The back button is hidden here only when modelType is null.
        if (this.modelType == null) {
            this.findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);
        }
    }

    /**
     * Marks the push tab as selected without loading anything; the page itself comes from
     * elsewhere.
     */
    public void setPushDetail() {
        this.setButtonSelected();
        ImageButton btn = (ImageButton)this.findViewById(R.id.btnFooterPush);
        btn.setSelected(true);
    }

    /**
     * Shows the web layer and hides the map and settings layers; every page-loading footer handler
     * calls this first.
     */
    private void webViewVisible() {
        this.findViewById(R.id.layWebview).setVisibility(View.VISIBLE);
        this.findViewById(R.id.layMap).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.laySetting).setVisibility(View.INVISIBLE);
    }

    /**
     * Configures the WebView and then loads the first page, so shopId, modelType and pageMode must
     * already be set.
     */
    private void setWebView() {
        MyWebViewClient client = new MyWebViewClient(this, this.shopId);
        this.webView = (WebView)this.findViewById(R.id.webView);
        this.webView.setWebViewClient(client);
        this.webView.setWebChromeClient(new WebChromeClient());
        // The user agent comes from SharedData, and sendSetting also sends that value.
        this.webView.getSettings().setUserAgentString(SharedData.getUA(this.getApplicationContext()));
        this.webView.getSettings().setJavaScriptEnabled(true);
        // API levels above 7 use setPluginState; older ones only have the boolean
        // setPluginsEnabled.
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        } else {
            this.webView.getSettings().setPluginsEnabled(true);
        }
        this.webView.getSettings().setAppCacheEnabled(true);
        // Caps the application cache at 0x800000 bytes, that is 8 MiB.
        this.webView.getSettings().setAppCacheMaxSize(0x800000L);
        this.webView.getSettings().setAppCachePath("/");
        // Cached copies are served even when stale and the network is used only when none exists;
        // onPause clears this cache.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        // Chain mode with page mode "stamp" hides the footer and opens the stamp page; every other
        // launch goes through the Home handler.
        if (this.modelType.equals(MODEL_TYPE_CHAIN) && this.pageMode.equals("stamp")) {
            LinearLayout footer = (LinearLayout)this.findViewById(R.id.footer);
            footer.setVisibility(View.GONE);
            this.getStampPage();
        } else {
            this.OnClickHome(this.findViewById(R.id.btnFooterHome));
        }
    }

    /**
     * The API object is built once and reused, so it keeps the marker reference it had when first
     * built; the first call comes from onCreate, when shopMarker is still null.
     */
    private void getShopData() {
        if (this.shopApi == null) {
            this.shopApi = new ShopApi(this, this.rq, this.shopMarker, this.shopId);
        }
        this.shopApi.load();
    }

    /**
     * Lazily builds one TicketLoadApi on the shared queue and reuses it for later ticket loads.
     */
    protected void getTicket() {
        if (this.ticketLoadApi == null) {
            this.ticketLoadApi = new TicketLoadApi(this, this.rq, this.shopId);
        }
        this.ticketLoadApi.getTicket();
    }

    /**
     * The builder field acts as a guard: while it is non-null, repeated calls do nothing, so only
     * one reset dialog can be open.
     */
    protected void resetStamp() {
        if (this.alertDialogBuilder == null) {
            this.alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
            this.alertDialogBuilder.setMessage(this.getString(R.string.msg_new_stampcard));
            this.alertDialogBuilder.setPositiveButton(this.getString(R.string.button_ok), new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming sends the reset request on the shared queue; the dialog then
                    // closes and the dismiss listener clears the guard.
                    StampResetApi stampResetApi = new StampResetApi(WebViewActivity.this, WebViewActivity.this.rq, WebViewActivity.this.shopId);
                    stampResetApi.resetStamp();
                }
            });
            this.alertDialogBuilder.setNegativeButton(this.getString(R.string.button_cancel), new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel clears the guard as well; the dismiss listener below also covers the
                    // back key and touches outside the dialog.
                    WebViewActivity.this.alertDialogBuilder = null;
                }
            });
            AlertDialog alertDialog = this.alertDialogBuilder.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

                @Override
                public void onDismiss(DialogInterface dialog) {
                    WebViewActivity.this.alertDialogBuilder = null;
                }
            });
            alertDialog.show();
        }
    }

    /**
     * One PushDetailApi is kept per activity; it receives the WebView, so the detail can be shown
     * in it.
     */
    protected void getPushDetail(String pushKey) {
        if (this.pushDetailApi == null) {
            this.pushDetailApi = new PushDetailApi(this, this.rq, this.webView);
        }
        this.pushDetailApi.load(pushKey);
    }

    /**
     * Centers the map on the shop and shows its info window; with no local record it only asks for
     * the remote shop data, and the marker stays unset.
     */
    public void setMarker() {
        ShopDto shop = this.getLocalShopData();
        if (shop != null) {
            // The marker is added once; later calls only move the camera, so repeated map taps do
            // not stack pins.
            if (this.shopMarker == null) {
                this.shopMarker = this.addMarker(shop.getShopName(), shop.getAddress(), shop.getLat(), shop.getLng(), BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
            }
            LatLng curr = new LatLng(shop.getLat(), shop.getLng());
            this.map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(curr).zoom(this.mapZoom).build()));
        } else {
            this.getShopData();
        }
        // Runs after both branches, so an existing marker shows its info window even when no shop
        // record was found.
        if (this.shopMarker != null) {
            this.shopMarker.showInfoWindow();
        }
    }

    /**
     * Returns the cached record or reads it once from the provider by shopId; a missing row starts
     * a remote load and returns null, so callers must handle null.
     */
    protected ShopDto getLocalShopData() {
        if (this.shop == null) {
            ContentResolver contentResolver = this.getContentResolver();
            // The id is passed to singlequote before it is put into the selection text.
            String selection = "id = " + StringUtil.singlequote(this.shopId);
            Cursor c = contentResolver.query(DataProvider.URI_M_SHOP, null, selection, null, null);
            if (c == null) {
                return this.shop;
            }
            // Only the first matching row is used.
            if (c.moveToNext()) {
                this.shop = new ShopDto();
                this.shop.setShopName(c.getString(c.getColumnIndex("name")));
                String address1 = c.getString(c.getColumnIndex("address1"));
                String address2 = c.getString(c.getColumnIndex("address2"));
                // An address2 stored as the text "null" is dropped; any other value goes on a
                // second line, e.g. "1-2 Main St" and "Bldg 3" become "1-2 Main St\nBldg 3".
                this.shop.setAddress(address1 + (address2.equals("null") ? "" : "\n" + address2));
                this.shop.setLat(c.getDouble(c.getColumnIndex("lat")));
                this.shop.setLng(c.getDouble(c.getColumnIndex("lng")));
                this.shop.setAppVersion(c.getString(c.getColumnIndex("app_version")));
                this.shop.setDownloadUrl(c.getString(c.getColumnIndex("download_url")));
                this.shop.setReserveUrl(c.getString(c.getColumnIndex("reserve_url")));
                this.shop.setTrackingId(c.getString(c.getColumnIndex("tracking_id")));
                c.close();
            } else {
                c.close();
                this.getShopData();
            }
        }
        return this.shop;
    }

    /**
     * Runs once per map instance, from onResume; the camera starts at the cached shop, or at TOKYO
     * when this.shop has not been read yet.
     */
    private void setMap() {
        if (this.shop == null) {
            this.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(TOKYO).zoom(this.mapZoom).build()));
        } else {
            LatLng curr = new LatLng(this.shop.getLat(), this.shop.getLng());
            this.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(curr).zoom(this.mapZoom).build()));
        }
        // Shows the user's position layer on the map; zoom buttons are turned off.
        this.map.setMyLocationEnabled(true);
        this.map.getUiSettings().setZoomControlsEnabled(false);
        this.map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        // Returning false keeps the default marker-click behavior of centering the marker and
        // opening its info window.
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){

            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });
        this.map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener(){

            @Override
            public void onMyLocationChange(Location location) {
            }
        });
        // setMarker may then read the shop from the provider and animate from the starting camera
        // to it.
        this.setMarker();
    }

    /**
     * A null snippet is left unset on the options rather than passed on.
     */
    private Marker addMarker(String title, String snippet, double lat, double lng, BitmapDescriptor icon) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(lat, lng));
        markerOptions.title(title);
        if (snippet != null) {
            markerOptions.snippet(snippet);
        }
        markerOptions.icon(icon);
        return this.map.addMarker(markerOptions);
    }

    /**
     * Copies the saved push and sound flags onto the toggles without firing their click handlers.
     */
    private void setSetting() {
        ((ToggleButton)this.findViewById(R.id.togPush)).setChecked(SharedData.getPush(this.getApplicationContext()));
        ((ToggleButton)this.findViewById(R.id.togSound)).setChecked(SharedData.getSound(this.getApplicationContext()));
    }

    /**
     * Sends the saved push and sound flags with the UUID and encoded user agent; the toggle passed
     * in is re-enabled on success and on error.
     */
    private void sendSetting(final ToggleButton toggleBtn) {
        // pf and sf are "1" or "0" according to the values just saved by the toggle handlers.
        String url = String.format("http://api.shopcoupon.example/api/user/setting?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pf=%3$s&&sf=%4$s", SharedData.getUUID(this.getApplicationContext()), StringUtil.url2encode(SharedData.getUA(this.getApplicationContext())), SharedData.getPush(this.getApplicationContext()) ? "1" : "0", SharedData.getSound(this.getApplicationContext()) ? "1" : "0");
        DeployUtil.debugLog(this, "API_URL_SETTING", url);
        if (this.rq == null) {
            this.rq = Volley.newRequestQueue(this.getApplicationContext());
        }
        // The request has no body and its JSON response is handled below.
        this.rq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>(){

            public void onResponse(JSONObject response) {
                // Re-enabled first, so any outcome of the response lets the user tap again.
                toggleBtn.setClickable(true);
                try {
                    String statusCode = response.getString("statusCode");
                    // A status of 801 that carries a message shows the server's text; the
                    // exception thrown next then skips the success toast.
                    if ("801".equals(statusCode) && response.has("message")) {
                        Toast.makeText(WebViewActivity.this.getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                    // Any status other than "000", or a missing statusCode field, ends up in the
                    // catch block.
                    if (!"000".equals(statusCode)) {
                        throw new Exception();
                    }
                    Toast.makeText(WebViewActivity.this.getApplicationContext(), WebViewActivity.this.getApplication().getString(R.string.msg_regist_complete), Toast.LENGTH_SHORT).show();
                }
                catch (Exception e) {
                    // 801 has shown the server's message already
                    if (!"801".equals(response.optString("statusCode"))) {
                        Toast.makeText(WebViewActivity.this.getApplicationContext(), WebViewActivity.this.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener(){

            // On a transport error the toggle is only re-enabled; no toast is shown and the
            // locally saved value stays as set.
            public void onErrorResponse(VolleyError error) {
                toggleBtn.setClickable(true);
            }
        }));
        // Restarts the queue in case onStop stopped it.
        this.rq.start();
    }

    /**
     * Sends a screen view named by title to the shop's own tracking id; nothing is sent until the
     * shop record is cached and has a non-empty tracking id.
     */
    protected void sendAnalytics(String title) {
        if (this.shop != null) {
            Context appContext = this.getApplicationContext();
            String trackingId = this.shop.getTrackingId();
            if (trackingId == null || trackingId.length() == 0) {
                return;
            }
            GoogleAnalytics instance = GoogleAnalytics.getInstance(appContext);
            Tracker tracker = instance.getTracker(trackingId);
            tracker.send(MapBuilder.createAppView().set("&cd", title).build());
        }
    }

    /**
     * Draws the info window from a custom layout instead of the default bubble.
     */
    class CustomInfoWindowAdapter
    implements GoogleMap.InfoWindowAdapter {
        private final View window;

        CustomInfoWindowAdapter() {
            // The layout is inflated once and reused for every marker, so render must overwrite
            // every field each time.
            this.window = WebViewActivity.this.getLayoutInflater().inflate(R.layout.marker_info_window, null);
        }

        /**
         * A non-null view here replaces the whole info window frame.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            this.render(marker, this.window);
            return this.window;
        }

        /**
         * Never used while getInfoWindow returns a view, since the map only asks for contents when
         * that returns null.
         */
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        /**
         * Sets the badge image, then a red title, or an empty one when the marker has no title.
         */
        private void render(Marker marker, View view) {
            ((ImageView)view.findViewById(R.id.badge)).setImageResource(R.drawable.ic_launcher);
            String title = marker.getTitle();
            TextView titleUi = (TextView)view.findViewById(R.id.title);
            if (title != null) {
                SpannableString titleText = new SpannableString(title);
                titleText.setSpan(new ForegroundColorSpan(Color.RED), 0, titleText.length(), 0);
                titleUi.setText(titleText);
            } else {
                titleUi.setText("");
            }
            String snippet = marker.getSnippet();
            TextView snippetUi = (TextView)view.findViewById(R.id.snippet);
            // The snippet is the shop address, possibly on two lines, set without styling.
            SpannableString snippetText = new SpannableString(snippet);
            snippetUi.setText(snippetText);
        }
    }
}
