/*
 * Takes a stamp code typed by the user, sends it through StampAuthApi for the shop id in the
 * arguments, and acts on the result code. A non-cancelable progress dialog is shown while the
 * request runs, and result() closes it. Code "000" replaces this dialog with
 * StampGetDialogFragment, passing the returned stamp URL. Codes "401", "501" and "601" each show a
 * matching toast, and the isToast flag ignores send clicks while that toast is on screen.
 */
package com.prilaria.couponland.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.prilaria.couponland.api.StampAuthApi;
import com.prilaria.couponland.item.ProgressDialogEx;
import com.prilaria.couponland.ta00140.R;

public class StampAuthDialogFragment extends DialogFragment {
    private EditText editText = null;
    private RequestQueue rq = null;
    private Button sendBtn = null;
    private ProgressDialogEx loading = null;
    /**
     * Set to true when an error toast is shown and back to false when its view leaves the window.
     * While it is true, send clicks do nothing.
     */
    private boolean isToast = false;
    private String shopId = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        if(rq == null){
            rq = Volley.newRequestQueue(getActivity());
        }

        shopId = this.getArguments().getString("shopId");

        //ProgressDialogの定義
        loading = new ProgressDialogEx(getActivity());
        // The user cannot dismiss the progress dialog with Back; result() is the only place here
        // that closes it.
        loading.setCancelable(false);


        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.stamp_auth_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        editText = (EditText)dialog.findViewById(R.id.codeText);
        sendBtn = (Button) dialog.findViewById(R.id.btn_ok);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isToast) {
                    String codeText = editText.getText().toString().trim();

                    // An empty or all-space code shows a toast and sends no request.
                    if (TextUtils.isEmpty(codeText)) {
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.msg_auth_code_empty),
                                Toast.LENGTH_SHORT).show();
                    }else{
                        loading.show();

                        StampAuthApi api = new StampAuthApi(StampAuthDialogFragment.this, rq, shopId);
                        // The code is percent-encoded before sending; for example, "a b" becomes
                        // "a%20b".
                        api.load(Uri.encode(codeText));

                    }
                }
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

    // An answer still on its way is dropped with the dialog.
    @Override
    public void onDestroy() {
        super.onDestroy();
        rq.cancelAll(this);
        rq.stop();
    }

    public void result(String code,String stamp_url) {

        // Checked so result() only closes the progress dialog when it is actually showing.
        if(loading.isShowing()){
            loading.dismiss();
        }

        if("000".equals(code)){
            // This dialog closes first; the new dialog is then shown through the activity's
            // fragment manager under the tag "getstamp".
            dismiss();
            Bundle bundle = new Bundle();
            bundle.putString("stampUrl",stamp_url);

            FragmentManager manager = getActivity().getSupportFragmentManager();
            StampGetDialogFragment stampGet = new StampGetDialogFragment();
            stampGet.setArguments(bundle);
            stampGet.show(manager, "getstamp");

        }else {

            String msg = null;

            // On "401" the dialog stays open so the user can enter the code again. "501" and "601"
            // close it before the toast appears.
            if ("401".equals(code)) {
                msg = getString(R.string.msg_auth_code_valid);
            } else if ("501".equals(code)) {
                dismiss();
                msg = getString(R.string.msg_auth_code_end);
            } else if ("601".equals(code)) {
                dismiss();
                msg = getString(R.string.msg_error_auth_lock);
            }


            final Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
            // トーストが消えたときに再送信を許可する
            FrameLayout fl = new FrameLayout(getActivity()) {
                {
                    addView(toast.getView());
                    toast.setView(this);
                }

                @Override
                public void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    isToast = false;
                }
            };
            // Shows at most one error toast at a time.
            if (!isToast) {
                toast.show();
                isToast = true;
            }
        }
    }
}
