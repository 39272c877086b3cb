/*
 * Covers the settings panel's switches and about box, and the account dialog shown on first run or
 * from the account link. The tests check what the dialog sends to the stub backend, what it saves
 * locally, and how it handles a failed request, a destroyed screen and a future birthday. The
 * offline helper cuts the network by pointing requests at a dead proxy port for the length of a
 * block.
 */
package com.prilaria.couponland;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;
import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.ta00140.R;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsAccountTest extends AppTestBase {

    /**
     * Opens the other tab and follows the setting link, which shows the panel only while that tab
     * is selected.
     */
    private WebViewActivity settingsPanel() {
        WebViewActivity activity = main();
        activity.findViewById(R.id.btnFooterOther).performClick();
        link(activity, "app://setting");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.laySetting).getVisibility());
        return activity;
    }

    @Test
    public void settingsSwitchesAreSavedAndSent() {
        // The user must exist on the backend first, or the switch request fails as in the next
        // test.
        GCMRegistrar.register(app(), "sender");
        startedGcmService();
        waitFor(() -> SharedData.getStarted(app()) == 1);
        WebViewActivity activity = settingsPanel();
        ToggleButton push = (ToggleButton) activity.findViewById(R.id.togPush);
        assertTrue(push.isChecked());
        push.performClick();
        // The preference changes at once; the backend update arrives later and is confirmed by the
        // completion toast.
        assertFalse(SharedData.getPush(app()));
        waitForToast(app().getString(R.string.msg_regist_complete));
        // pf carries the push flag and sf the sound flag, each as 0 or 1.
        assertEquals("0", user().get("pf"));
        assertEquals("1", user().get("sf"));

        activity.findViewById(R.id.togSound).performClick();
        waitFor(() -> "0".equals(user().get("sf")));
        assertFalse(SharedData.getSound(app()));
        activity.findViewById(R.id.togMessage).performClick();
        assertFalse(SharedData.getMessage(app()));
    }

    @Test
    public void settingsOfAnUnknownUserShowTheServersMessage() {
        WebViewActivity activity = settingsPanel();
        activity.findViewById(R.id.togPush).performClick();
        // Without registration the backend refuses the update, and its message is shown as a
        // toast.
        waitForToast("ユーザー登録が完了していません。");
    }

    @Test
    public void aboutBoxOpensAfterFiveTaps() {
        WebViewActivity activity = settingsPanel();
        // Four taps are not enough. The fifth opens the about box and resets the tap counter to 0.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.btnAbout).performClick();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.findViewById(R.id.btnAbout).performClick();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The message is Version followed by the package's version name.
        assertEquals("Version 1.0", org.robolectric.Shadows.shadowOf(about).getMessage().toString());
        assertEquals(0, SharedData.getClickCount(app()));
    }

    private static void setBirthday(Dialog dialog, int year, int month, int day) {
        ((DatePicker) dialog.findViewById(R.id.birthdate_datePicker)).updateDate(year, month, day);
    }

    @Test
    public void firstRunAccountDialogSendsAndSavesBirthdayAndGender() {
        Robolectric.buildActivity(WebViewActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.update_colum_layout).getVisibility());
        // DatePicker months are zero-based, so month 4 is May and the date is sent as 1985-05-20.
        setBirthday(dialog, 1985, 4, 20);
        ((Spinner) dialog.findViewById(R.id.gender_spinner)).setSelection(0);
        dialog.findViewById(R.id.create_button).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("1985-05-20", user().get("birthday"));
        // Spinner position 0 maps to gender 1.
        assertEquals("1", user().get("gender"));
        assertEquals("1985-05-20", SharedData.getBirthDay(app()));
        assertEquals("1", SharedData.getGender(app()));
        // A successful submission clears the first-run flag.
        assertFalse(SharedData.isFirstSegment(app()));
    }

    @Test
    public void accountLinkShowsTheSavedFormAndMapsGenderBothWays() {
        SharedData.setGender(app(), "1");
        SharedData.setBirthDay(app(), "1990-03-04");
        SharedData.setName(app(), "山田");
        WebViewActivity activity = main();
        link(activity, "app://account");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_colum_layout).getVisibility());
        assertEquals("山田", ((EditText) dialog.findViewById(R.id.nameText)).getText().toString());
        Spinner gender = (Spinner) dialog.findViewById(R.id.gender_spinner);
        assertEquals(0, gender.getSelectedItemPosition());
        // The saved birthday 1990-03-04 loads as zero-based month 2.
        assertEquals(2, ((DatePicker) dialog.findViewById(R.id.birthdate_datePicker)).getMonth());

        ((EditText) dialog.findViewById(R.id.mailText)).setText("taro@example.com");
        // Position 1 maps to gender 2, both when sending and when saving.
        gender.setSelection(1);
        dialog.findViewById(R.id.create_button).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("taro@example.com", user().get("mail"));
        assertEquals("2", user().get("gender"));
        assertEquals("2", SharedData.getGender(app()));
    }

    /** Runs the steps with the network down: nothing listens where the app's requests go. */
    private static void offline(Runnable steps) {
        String port = System.getProperty("http.proxyPort");
        // Port 1 has no listener, so requests through the proxy fail until the finally block
        // restores the previous port.
        System.setProperty("http.proxyPort", "1");
        try {
            steps.run();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void aFailedSubmissionCanBeSentAgain() {
        link(main(), "app://account");
        Dialog dialog = ShadowDialog.getLatestDialog();
        offline(() -> {
            dialog.findViewById(R.id.create_button).performClick();
            // The failure toast appears and the button is re-enabled, so the same dialog can
            // submit again once the network is back.
            waitForToast(app().getString(R.string.msg_volley_error));
        });
        assertTrue(dialog.findViewById(R.id.create_button).isEnabled());
        dialog.findViewById(R.id.create_button).performClick();
        waitFor(() -> !dialog.isShowing());
        // Left untouched, the date picker submits 1990-01-01.
        assertEquals("1990-01-01", SharedData.getBirthDay(app()));
    }

    @Test
    public void anAnswerArrivingAfterTheScreenIsGoneIsDropped() {
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class).setup();
        waitFor(() -> screen.get().getLocalShopData() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        offline(() -> {
            dialog.findViewById(R.id.create_button).performClick();
            // The screen is destroyed while the request is in flight, so its failure must not show
            // a toast.
            screen.pause().stop().destroy();
            long answered = System.currentTimeMillis() + 500;
            waitFor(() -> System.currentTimeMillis() > answered);
        });
        assertFalse(ShadowToast.showedToast(app().getString(R.string.msg_volley_error)));
    }

    @Test
    public void aFutureBirthdayIsRefused() {
        Robolectric.buildActivity(WebViewActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Tomorrow's date must be rejected locally with a toast. The dialog stays open, the button
        // stays enabled and no user reaches the backend.
        setBirthday(dialog, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        dialog.findViewById(R.id.create_button).performClick();
        waitForToast(app().getString(R.string.msg_not_future_date));
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.create_button).isEnabled());
        assertNull(user());
    }
}
