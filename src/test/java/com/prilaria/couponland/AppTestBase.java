package com.prilaria.couponland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.stub.BackendServer;
import com.prilaria.couponland.ta00140.GCMIntentService;
import com.prilaria.couponland.ta00140.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs the app in Robolectric against the stub backend of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected Map<String, String> user() {
        return server.user(SharedData.getUUID(app()));
    }

    /** Runs the main looper until the condition holds, as Volley's answers arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The main screen of shop 140, with its shop row stored. */
    protected WebViewActivity main() {
        SharedData.setFirstSegment(app(), false);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        waitFor(() -> activity.getLocalShopData() != null);
        return activity;
    }

    /** Hands the service intent the app last started to GCMIntentService, as Android does. */
    protected GCMIntentService startedGcmService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
        service.onHandleIntent(intent);
        return service;
    }

    protected static WebView webView(WebViewActivity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    protected static String url(WebViewActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Hands a link to the web view's client, as the web view does when a page link is tapped. */
    protected static void link(WebViewActivity activity, String url) {
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request to the stub backend, as the app's hosts reach it. */
    protected static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
