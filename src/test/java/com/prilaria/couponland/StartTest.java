/*
 * Launches the app from its manifest launcher activity and follows the start sequence. On a first
 * start, the splash opens the campaign page in a VIEW intent, starts GCM registration, sets the
 * start count to 1, and after main-looper time has passed it hands over to WebViewActivity and
 * finishes. The second test seeds the state an earlier start leaves behind and then checks that
 * the count rises to 2, with no new service and no promotion before the hand-over.
 */
package com.prilaria.couponland;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.prilaria.couponland.common.SharedData;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    /**
     * Fails if the manifest's launcher is no longer SplashActivity; setup() runs create, start and
     * resume.
     */
    private SplashActivity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void firstStartOpensPromotionRegistersAndHandsOver() {
        SplashActivity splash = launch();
        // Peek leaves the intent queued, so the following get takes the promotion, and the later
        // get returns the hand-over.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent promotion = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, promotion.getAction());
        assertEquals("http://api.shopcoupon.example/sp/campaign?sid=140", promotion.getDataString());
        startedGcmService();
        waitFor(() -> SharedData.getStarted(app()) == 1);

        // The hand-over appears only after main-looper time is advanced; 1500 ms covers its delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(WebViewActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void promotionOpensOnceAndARegisteredDeviceRegistersTheUser() {
        // The preference, the registration and a start count of 1 make the launch below look like
        // a second start.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("couponlandapp", true).commit();
        GCMRegistrar.register(app(), "sender");
        startedGcmService();
        waitFor(() -> SharedData.getStarted(app()) == 1);

        SplashActivity splash = launch();
        waitFor(() -> SharedData.getStarted(app()) == 2);
        // No service intent is queued on this launch, so an already registered device is not
        // registered again.
        assertNull(shadowOf(app()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Since the first queued activity is the hand-over, no promotion intent came before it.
        assertEquals(WebViewActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
