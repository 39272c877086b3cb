package com.prilaria.couponland;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.prilaria.couponland.common.SharedData;
import com.prilaria.couponland.ta00140.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StampTicketTest extends AppTestBase {
    /**
     * Shared prefix of every page URL; the assertions compare whole strings, so the query order
     * must match what the app builds.
     */
    private static final String PAGES = "http://api.shopcoupon.example/sp/";

    /**
     * Opens the code entry dialog, types the code and presses OK, then returns that dialog so
     * callers can check whether it stayed open.
     */
    private Dialog sendCode(WebViewActivity activity, String code) {
        link(activity, "app://stamp_code");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.codeText)).setText(code);
        dialog.findViewById(R.id.btn_ok).performClick();
        return dialog;
    }

    /**
     * Sends a code under the same shop id and UUID the app uses, so it counts for the same user as
     * the dialog does; callers ignore the reply.
     */
    private String stampCode(String code) throws Exception {
        return get("http://api.example/api/stamp/codestamp?msid=140&uid=" + SharedData.getUUID(app()) + "&code=" + code);
    }

    private String stampPage() {
        return PAGES + "stamp?sid=140&uid=" + SharedData.getUUID(app());
    }

    private String ticketPage() {
        return PAGES + "stamp/complete?sid=140&uid=" + SharedData.getUUID(app());
    }

    @Test
    public void aStampCodeAddsAStampShowsItsImageThenTheStampPage() {
        WebViewActivity activity = main();
        sendCode(activity, "1234");
        // Waits until the latest dialog is the one with the stamp image, which replaces the code
        // entry dialog.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.stampImg) != null);
        Dialog stamp = ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) stamp.findViewById(R.id.stampImg);
        // The drawable is checked only after the progress bar is gone, once the image has loaded.
        waitFor(() -> stamp.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals("1", user().get("stamps.140"));

        // Closing the stamp dialog leads the web view to the stamp page.
        stamp.findViewById(R.id.btn_cancel).performClick();
        assertEquals(stampPage(), url(activity));
    }

    @Test
    public void emptyWrongEndedAndLockedCodesAreAnswered() throws Exception {
        WebViewActivity activity = main();
        // A lone space counts as an empty code.
        sendCode(activity, " ");
        waitForToast(app().getString(R.string.msg_auth_code_empty));

        Dialog wrong = sendCode(activity, "0000");
        waitForToast(app().getString(R.string.msg_auth_code_valid));
        // A wrong code leaves the dialog open for another try, but the ended and locked codes
        // close it.
        assertTrue(wrong.isShowing());

        Dialog ended = sendCode(activity, "9999");
        waitForToast(app().getString(R.string.msg_auth_code_end));
        assertFalse(ended.isShowing());

        stampCode("0000");
        stampCode("0000");
        Dialog locked = sendCode(activity, "1234");
        waitForToast(app().getString(R.string.msg_error_auth_lock));
        assertFalse(locked.isShowing());
        // Null rather than "0": neither the locked attempt nor any earlier code stored a stamp
        // count.
        assertNull(user().get("stamps.140"));
    }

    @Test
    public void aFullCardGivesATicketThatCanBeUsed() throws Exception {
        WebViewActivity activity = main();
        // Three stamps from 5678 fill the card, and the ticket id is then read from "tickets".
        for (int i = 0; i < 3; i++) {
            stampCode("5678");
        }
        String ticket = user().get("tickets");
        link(activity, "app://ticket");
        // The ticket page loads later, so the test waits for it instead of asserting at once.
        waitFor(() -> ticketPage().equals(url(activity)));

        link(activity, "app://ticket_use?tid=" + ticket);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button use = (Button) dialog.findViewById(R.id.btn_ticket);
        assertEquals(app().getString(R.string.msg_btn_ticket_use), use.getText().toString());
        // Home is pressed while the use dialog is open, and using the ticket still leaves the web
        // view on the ticket page.
        activity.findViewById(R.id.btnFooterHome).performClick();
        use.performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("used", user().get("ticket." + ticket));
        assertEquals(ticketPage(), url(activity));
    }

    @Test
    public void ticketErrorsAndDeletion() throws Exception {
        WebViewActivity activity = main();
        link(activity, "app://ticket");
        waitForToast("チケットはありません。");

        // 12345 names no ticket, so pressing use answers with the not-usable toast.
        link(activity, "app://ticket_use?tid=12345");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ticket).performClick();
        waitForToast("このチケットはご利用いただけません。");

        for (int i = 0; i < 3; i++) {
            stampCode("1234");
        }
        String ticket = user().get("tickets");
        link(activity, "app://ticket_delete?tid=" + ticket);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Deletion uses the same dialog layout, but its button is labelled for deleting.
        assertEquals(app().getString(R.string.msg_btn_ticket_del), ((Button) dialog.findViewById(R.id.btn_ticket)).getText().toString());
        dialog.findViewById(R.id.btn_ticket).performClick();
        waitForToast("削除しました。");
        assertEquals("deleted", user().get("ticket." + ticket));
    }

    @Test
    public void stampCardResetsAfterConfirmation() throws Exception {
        WebViewActivity activity = main();
        // One stamp is added first, so that the reset to "0" can be seen.
        stampCode("1234");
        link(activity, "app://stamp_reset");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.msg_new_stampcard), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> stampPage().equals(url(activity)));
        // "0", not null: the card is still there but has no stamps.
        assertEquals("0", user().get("stamps.140"));
    }

    @Test
    public void couponAndEventLinksOpenTheirPagesAndOtherLinksLoadAsUsual() {
        WebViewActivity activity = main();
        link(activity, "app://coupon");
        // Coupon and event pages carry only the shop id, with no uid.
        assertEquals(PAGES + "coupon?sid=140", url(activity));
        link(activity, "app://event");
        assertEquals(PAGES + "event?sid=140", url(activity));
        // The client returns false for an ordinary http link, so the WebView loads it itself.
        assertFalse(shadowOf(webView(activity)).getWebViewClient()
                .shouldOverrideUrlLoading(webView(activity), PAGES + "coupon/detail?id=1"));
    }
}
