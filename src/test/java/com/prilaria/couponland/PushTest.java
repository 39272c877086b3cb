/*
 * Checks the push path end to end. A receive intent is started as a service and handed to
 * GCMIntentService, which posts a notification, may open PushDialogActivity and reports receipt to
 * the stub backend. The dialog activity then loads the detail and hands off to the main screen.
 * User settings and already-seen push keys decide what is shown.
 */
package com.prilaria.couponland;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.ta00140.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushTest extends AppTestBase {

    /**
     * Builds a receive intent for the app's GCM service. push_id 7 becomes the notification id,
     * and contents_type chooses between the alert and the detail dialog.
     */
    private static Intent push(String pushKey, String contentsType) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClassName("com.prilaria.couponland.ta00140", "com.prilaria.couponland.ta00140.GCMIntentService")
                .putExtra("push_id", "7").putExtra("push_key", pushKey).putExtra("title", "新しいお知らせ")
                .putExtra("contents_type", contentsType).putExtra("link", "http://www.example.com/sns");
    }

    /**
     * Starting the service only queues the intent; startedGcmService then runs its handler
     * synchronously.
     */
    private void receive(Intent push) {
        app().startService(push);
        startedGcmService();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aNewRegistrationIdRegistersTheUser() {
        // Registering produces a registration id. Handling it must register the user, which sets
        // the started count to 1 and sends the id and the user agent.
        GCMRegistrar.register(app(), "sender");
        startedGcmService();
        waitFor(() -> SharedData.getStarted(app()) == 1);
        assertEquals(GCMRegistrar.getRegistrationId(app()), user().get("rid"));
        assertEquals(SharedData.getUA(app()), user().get("ua"));
    }

    @Test
    public void aPushNotifiesOpensTheDialogAndReportsReceive() {
        receive(push("pk1001", "1"));
        Notification notification = shadowOf(notifications()).getNotification(7);
        assertEquals("新しいお知らせ", notification.tickerText);
        // Sound is on by default, so the notification carries DEFAULT_SOUND.
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        Intent dialog = shadowOf(app()).getNextStartedActivity();
        assertEquals(PushDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("pk1001", dialog.getStringExtra("push_key"));
        // The receive report is asynchronous, so the test waits until the backend records state
        // receive for this key.
        waitFor(() -> user() != null && "receive".equals(user().get("push.pk1001")));
    }

    @Test
    public void pushSettingsAndARepeatedKeyDecideWhatShows() {
        // With sound and message off, the notification is silent and no dialog activity starts.
        SharedData.setSound(app(), false);
        SharedData.setMessage(app(), false);
        receive(push("pk1001", "1"));
        assertEquals(0, shadowOf(notifications()).getNotification(7).defaults & Notification.DEFAULT_SOUND);
        assertNull(shadowOf(app()).getNextStartedActivity());

        notifications().cancelAll();
        // The same key again posts nothing, even after the earlier notification was cancelled.
        receive(push("pk1001", "1"));
        assertEquals(0, shadowOf(notifications()).size());

        // With push off, even a new key posts nothing.
        SharedData.setPush(app(), false);
        receive(push("pk1002", "2"));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void snsPushShowsAnAlertWhoseDetailOpensTheLink() {
        // Type SNS shows a plain alert with the title. Its positive button opens the link outside
        // the app and marks the push read.
        PushDialogActivity activity = Robolectric.buildActivity(PushDialogActivity.class, push("pk1001", "SNS")).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新しいお知らせ", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals("http://www.example.com/sns", shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor(() -> user() != null && "read".equals(user().get("push.pk1001")));

        // The negative button only finishes the activity and starts nothing.
        PushDialogActivity closed = Robolectric.buildActivity(PushDialogActivity.class, push("pk1001", "SNS")).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> closed.isFinishing());
        assertNull(shadowOf(closed).getNextStartedActivity());
    }

    @Test
    public void pushDialogShowsTheDetailAndConfirmOpensItOnTheMainScreen() {
        PushDialogActivity dialog = Robolectric.buildActivity(PushDialogActivity.class, push("pk1001", "")).setup().get();
        // The shop name arrives through an asynchronous request, so the test waits on the text
        // rather than on the view.
        waitFor(() -> dialog.findViewById(R.id.txtShopName) != null
                && "クーポンランド 新宿店".equals(((TextView) dialog.findViewById(R.id.txtShopName)).getText().toString()));
        String link = "http://api.shopcoupon.example/sp/notice/detail?pk=pk1001";
        assertEquals(link, shadowOf((android.webkit.WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());

        dialog.findViewById(R.id.btnConfirm).performClick();
        Intent main = shadowOf(dialog).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), main.getComponent().getClassName());
        // Confirm records event type 1 for the main screen to pick up.
        assertEquals("1", SharedData.getEventType(app()));

        SharedData.setFirstSegment(app(), false);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, main).setup().get();
        waitFor(() -> link.equals(url(activity)));
        assertTrue(activity.findViewById(R.id.btnFooterPush).isSelected());
        // The main screen opens the detail under the push tab, then clears the event type so it
        // acts only once.
        assertEquals("", SharedData.getEventType(app()));
        assertEquals("read", user().get("push.pk1001"));
    }

    @Test
    public void pushDetailsOfTypesThreeAndFourOpenOutside() {
        WebViewActivity activity = main();
        // In the stub data, key pk1003 has a detail that must open outside the app as a view
        // intent rather than in the web view.
        link(activity, "app://push_detail?pk=pk1003");
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent outside = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://www.example.com/campaign/spring", outside.getDataString());
    }
}
