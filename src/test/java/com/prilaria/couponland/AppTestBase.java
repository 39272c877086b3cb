package com.prilaria.couponland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.stub.BackendServer;
import com.prilaria.couponland.ta00140.GCMIntentService;
import com.prilaria.couponland.ta00140.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Runs the app in Robolectric against the stub backend of stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.TextToast.class)
public abstract class AppTestBase {
    /**
     * Static and started once before each test class runs its tests.
     */
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start();
    }

    /**
     * The host's text toast as the app's target SDK (below 30) gets it: with a view, which
     * StampAuthDialogFragment wraps. Robolectric's own toast has none.
     */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Text goes on both the toast and its view, so checks by text and code reading
            // getView() both see it.
            Toast toast = new Toast(context);
            toast.setDuration(duration);
            toast.setText(text);
            TextView view = new TextView(context);
            view.setText(text);
            toast.setView(view);
            return toast;
        }
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected Map<String, String> user() {
        // Null until the stub backend holds a user for this device's UUID, which tests wait for.
        return server.user(SharedData.getUUID(app()));
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds of real time; the final assert then reports the timeout.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling 20 ms runs the posted tasks now due; the sleep gives background network
            // threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** The main screen of shop 140, with its shop row stored. */
    protected WebViewActivity main() {
        // Marking the first run done keeps the account dialog from opening over the screen.
        SharedData.setFirstSegment(app(), false);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // Waits until the shop answer is stored, so callers can rely on shop data such as the
        // tracking id.
        waitFor(() -> activity.getLocalShopData() != null);
        return activity;
    }

    /** Hands the service intent the app last started to GCMIntentService, as Android does. */
    protected void startedGcmService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        // Fails if the next started service is not GCMIntentService.
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent runs on this thread, where a device would run it on a worker thread.
        Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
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
        // Runs what the link posted to the main looper, such as a dialog fragment being shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request to the stub backend, as the app's hosts reach it. */
    protected static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body and decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
