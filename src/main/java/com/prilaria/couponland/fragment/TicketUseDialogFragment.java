/*
 * Asks the user to confirm using or deleting a ticket. The arguments supply the ticket id, its
 * status and the shop id; the button label follows the status, and a click sends TicketUseApi with
 * the status and id. result() closes the dialog, shows a toast after a deletion, and asks the host
 * WebViewActivity to reload its ticket page.
 */
package com.prilaria.couponland.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.prilaria.couponland.WebViewActivity;
import com.prilaria.couponland.api.TicketUseApi;
import com.prilaria.couponland.ta00140.R;

public class TicketUseDialogFragment extends DialogFragment {
    private RequestQueue rq = null;
    private String ticketId = null;
    private String status = null;
    private Button ticketBtn = null;
    private String shopId = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (rq == null) {
            rq = Volley.newRequestQueue(getActivity());
        }

        Bundle bundle = this.getArguments();
        ticketId = bundle.getString("tid");
        // status must be present. "use" labels the button for using the ticket, and any other
        // value labels it for deletion.
        status = bundle.getString("ticket_status");
        shopId = bundle.getString("shopId");

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ticket_use_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        ticketBtn = (Button) dialog.findViewById(R.id.btn_ticket);
        if (status.equals("use")) {
            ticketBtn.setText(R.string.msg_btn_ticket_use);
        } else {
            ticketBtn.setText(R.string.msg_btn_ticket_del);
        }


        ticketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled on the first click, so a second tap cannot send a second request.
                ticketBtn.setEnabled(false);

                TicketUseApi api = new TicketUseApi(TicketUseDialogFragment.this, rq, shopId);
                api.load(status, ticketId);

            }
        });

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
        );

        return dialog;
    }

    public void result() {

        dismiss();

        // The toast appears only when status is exactly "delete", even though any status other
        // than "use" gets the delete label.
        if (status.equals("delete")) {
            Toast toast = Toast.makeText(getActivity(), "削除しました。", Toast.LENGTH_LONG);
            toast.show();
        }

        // Throws ClassCastException if the host activity is not a WebViewActivity.
        WebViewActivity callingActivity = (WebViewActivity) getActivity();
        callingActivity.getTicketPage();
    }


}
