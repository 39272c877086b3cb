/*
 * Drives the main web-view screen under Robolectric against the stub backend. Each test checks
 * what a user action produces: the page URL loaded, the selected footer tab, dialogs, started
 * intents, toasts, analytics log lines and the stored shop row. Some tests start from main(),
 * which marks the first run done and waits for the shop row. Others build the activity themselves
 * to see first-run, offline or chain-mode behaviour.
 */
package com.prilaria.couponland;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.db.DataProvider;
import com.prilaria.couponland.fragment.AccountDialogFragment;
import com.prilaria.couponland.ta00140.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class MainScreenTest extends AppTestBase {
    /**
     * Base of every page URL the tests expect; each screen appends its path and the sid query.
     */
    private static final String PAGES = "http://api.shopcoupon.example/sp/";

    @Test
    public void mainScreenLoadsHomeStoresTheShopAndAsksForTheAccountOnFirstRun() {
        // Built without main(), so the first-run flag keeps its default and the account dialog
        // appears.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertEquals(PAGES + "top?sid=140", url(activity));
        assertTrue(activity.findViewById(R.id.btnFooterHome).isSelected());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("") instanceof AccountDialogFragment);

        // The shop request answers asynchronously, so the row is checked only after
        // getLocalShopData is non-null.
        waitFor(() -> activity.getLocalShopData() != null);
        Cursor c = app().getContentResolver().query(DataProvider.URI_M_SHOP, null, "id = '140'", null, null);
        assertTrue(c.moveToNext());
        assertEquals("クーポンランド 新宿店", c.getString(c.getColumnIndex("name")));
        assertEquals(139.6917, c.getDouble(c.getColumnIndex("lng")), 1e-9);
        c.close();
    }

    @Test
    public void networkOffShowsAnAlert() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen treat the device as offline when it is created.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(WebViewActivity.class).setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app().getString(R.string.msg_network_check_message), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void aFailedShopAnswerLeavesTheShopTableAsItWas() {
        ContentValues row = new ContentValues();
        row.put("id", "999");
        row.put("name", "old");
        row.put("address2", "null");
        app().getContentResolver().insert(DataProvider.URI_M_SHOP, row);
        // Chain mode with shop 999, for which the stub backend gives no usable shop answer.
        Robolectric.buildActivity(WebViewActivity.class, chain("999", "")).setup();
        // No event marks the failed answer, so the test lets a second of real time pass with the
        // looper running before it reads the table.
        long answered = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > answered);
        Cursor c = app().getContentResolver().query(DataProvider.URI_M_SHOP, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToNext();
        assertEquals("old", c.getString(c.getColumnIndex("name")));
        c.close();
    }

    @Test
    public void footerButtonsLoadTheirPagesAndSendAnalytics() {
        WebViewActivity activity = main();
        String uid = SharedData.getUUID(app());
        // Buttons and expected page paths are paired by index; the notice page also carries the
        // device UUID as uid.
        int[] buttons = {R.id.btnFooterEvent, R.id.btnFooterPush, R.id.btnFooterOther, R.id.btnFooterHome, R.id.btnFooterMap};
        String[] pages = {"event?sid=140", "notice?sid=140&uid=" + uid, "setting?sid=140", "top?sid=140", "map?sid=140"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(PAGES + pages[i], url(activity));
            assertTrue(activity.findViewById(buttons[i]).isSelected());
        }
        // Analytics hits are logged under this tag. Each screen title must appear as the cd
        // parameter, and the shop's tracking id as tid.
        String hits = ShadowLog.getLogsForTag("GAv3").toString();
        for (int title : new int[] {R.string.navi_title_event, R.string.navi_title_news, R.string.navi_title_info,
                R.string.navi_title_home, R.string.navi_title_map}) {
            assertTrue(hits, hits.contains("&cd=" + app().getString(title)));
        }
        assertTrue(hits.contains("&tid=UA-00000000-1"));
    }

    @Test
    public void aShopWithoutTrackingIdSendsNoAnalytics() {
        // Shop 141's row has no tracking id, so switching tabs must log no analytics hits.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, chain("141", "")).setup().get();
        waitFor(() -> activity.getLocalShopData() != null);
        activity.findViewById(R.id.btnFooterEvent).performClick();
        assertTrue(ShadowLog.getLogsForTag("GAv3").isEmpty());
    }

    @Test
    public void mapShowsTheShopMarkerAndRoutesToTheShop() {
        // The services package is installed before the screen starts; the map checks below run
        // with it present.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(gms);
        WebViewActivity activity = main();
        activity.findViewById(R.id.btnFooterMap).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layMap).getVisibility());
        assertEquals("クーポンランド 新宿店", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("東京都新宿区西新宿2-8-1\n新宿ビル1階", ((TextView) activity.findViewById(R.id.snippet)).getText().toString());

        activity.findViewById(R.id.btnMapNavi).performClick();
        Intent route = shadowOf(activity).getNextStartedActivity();
        // The route intent carries the shop's lat,lng as ll and its URL-encoded name as q.
        assertEquals("google.navigation:///?ll=35.6895,139.6917&q=" + Uri.encode("クーポンランド 新宿店"), route.getDataString());

        // With activity checking on and nothing registered to handle the route intent, the second
        // tap must end in the not-found toast.
        shadowOf(app()).checkActivities(true); // no navigation app on this device
        activity.findViewById(R.id.btnMapNavi).performClick();
        waitForToast(app().getString(R.string.msg_navi_not_found));
    }

    @Test
    public void mapWithLocationOffShowsTheGpsAlert() {
        WebViewActivity activity = main();
        // An empty allowed-providers list means location is off when the map tab is pressed.
        android.provider.Settings.Secure.putString(app().getContentResolver(), "location_providers_allowed", "");
        activity.findViewById(R.id.btnFooterMap).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.msg_gps_check_message), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that is already true still runs the looper once, so work posted by the
        // button click gets to run.
        waitFor(() -> true);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void shareSendsTheDownloadLink() {
        WebViewActivity activity = main();
        activity.findViewById(R.id.btnHeaderShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, whose text is a bracketed prefix, the share
        // message and the shop's download link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[クーポンランド]" + app().getString(R.string.msg_share)
                + "http://api.shopcoupon.example/app/download?sid=140", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void chainModeOpensTheStampPageWithBackAndAppHome() {
        // Chain mode with mode stamp hides the footer, opens the stamp page with the UUID and
        // shows a back button.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, chain("141", "stamp")).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.footer).getVisibility());
        assertEquals(PAGES + "stamp?sid=141&uid=" + SharedData.getUUID(app()), url(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnHeaderBack).getVisibility());
        activity.findViewById(R.id.btnAppHome).performClick();
        // The app-home button finishes the screen with STATUS_RESULT_APP_HOME as its result code.
        assertEquals(WebViewActivity.STATUS_RESULT_APP_HOME, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyClosesTheSettingsPanelThenStepsBack() {
        WebViewActivity activity = main();
        activity.findViewById(R.id.btnFooterOther).performClick();
        // Two history entries let the web view go back, so the second back press has somewhere to
        // step.
        shadowOf(webView(activity)).pushEntryToHistory(PAGES + "top?sid=140");
        shadowOf(webView(activity)).pushEntryToHistory(url(activity));
        link(activity, "app://setting");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.laySetting).getVisibility());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.laySetting).getVisibility());
        // The first back press only hides the settings panel and consumes the key; goBack is not
        // called.
        assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
    }

    /**
     * Builds a chain-mode intent carrying the given shop id and mode extras.
     */
    private Intent chain(String shopId, String mode) {
        return new Intent(app(), WebViewActivity.class).putExtra(WebViewActivity.INTENT_MODEL_TYPE, "chain")
                .putExtra(WebViewActivity.INTENT_SHOP_ID, shopId).putExtra(WebViewActivity.INTENT_MODE, mode);
    }
}
