/*
 * The host's part, a stand-in for an Android device: starts the stub backend and runs the app in
 * Robolectric from the manifest's launcher activity, lets time pass, hands each intent the app
 * starts to its activity or service, and prints what the app reaches.
 * Run: mvn -q test -Dtest=StartApp
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.prilaria.couponland.SplashActivity;
import com.prilaria.couponland.WebViewActivity;
import com.prilaria.couponland.db.DataProvider;
import com.prilaria.couponland.stub.BackendServer;
import com.prilaria.couponland.ta00140.GCMIntentService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity onScreen;

    @Test
    public void start() throws Exception {
        BackendServer.start();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launcher.getComponent().getClassName());
        onScreen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        run(3000);
        System.out.println("on screen: " + onScreen.getClass().getName());
        if (onScreen instanceof WebViewActivity) {
            android.webkit.WebView webView = (android.webkit.WebView) onScreen.findViewById(com.prilaria.couponland.ta00140.R.id.webView);
            System.out.println("web view: " + shadowOf(webView).getLastLoadedUrl());
        }
        Cursor c = app.getContentResolver().query(DataProvider.URI_M_SHOP, null, null, null, null);
        while (c.moveToNext()) {
            System.out.println("t_shop: " + DatabaseUtils.dumpCurrentRowToString(c).replaceAll("\\s+", " "));
        }
        c.close();
    }

    /** Lets the given time pass, starting what the app asks for. */
    private void run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
                Robolectric.buildService(GCMIntentService.class, service).create().get().onHandleIntent(service);
            }
            Intent activity = shadowOf(onScreen).getNextStartedActivity();
            if (activity == null) {
                continue;
            }
            if (activity.getComponent() == null) {
                System.out.println("opened outside: " + activity.getAction() + " " + activity.getDataString());
            } else if (activity.getComponent().getClassName().equals(WebViewActivity.class.getName())) {
                onScreen = Robolectric.buildActivity(WebViewActivity.class, activity).setup().get();
            }
        }
    }
}
