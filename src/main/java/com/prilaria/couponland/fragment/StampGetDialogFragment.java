/*
 * Shows the stamp image at the URL given in the arguments, loaded with Volley's ImageLoader, and
 * shows a progress bar until the image arrives. The close button dismisses the dialog and calls
 * getStampPage on the host activity, which must be a WebViewActivity. Each dialog creation makes
 * its own request queue and bitmap cache, and the queue is stopped in onDestroy.
 */
package com.prilaria.couponland.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.prilaria.couponland.WebViewActivity;
import com.prilaria.couponland.common.BitmapCache;
import com.prilaria.couponland.ta00140.R;

public class StampGetDialogFragment extends  DialogFragment {
    private RequestQueue rq = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        Bundle bundle = this.getArguments();
        // StampAuthDialogFragment stores the URL under this key when the code was accepted.
        String stampUrl = bundle.getString("stampUrl");


        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.stamp_get_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        rq = Volley.newRequestQueue(getActivity());
        ImageLoader il = new ImageLoader(rq, new BitmapCache());


        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);

        ImageView stamp = (ImageView)dialog.findViewById(R.id.stampImg);

        ImageLoader.ImageListener listener = getImageListener(stamp, progressBar, 0);

        // The progress bar is hidden once a bitmap arrives, or on error.
        il.get(stampUrl, listener);

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        // Throws ClassCastException if the host activity is not a WebViewActivity.
                        WebViewActivity callingActivity = (WebViewActivity)getActivity();
                        callingActivity.getStampPage();
                    }
                }
        );

        return dialog;
    }


    /**
     * Builds a listener that puts the loaded bitmap into the image view and hides the progress bar
     * once a bitmap or an error arrives.
     */
    public ImageLoader.ImageListener getImageListener(final ImageView view,final ProgressBar pBar,final int defaultImageResId) {

        return new ImageLoader.ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(pBar != null){
                    pBar.setVisibility(View.GONE);
                }
                // After an error, the image view stays empty and a toast reports the failure.
                Toast.makeText(view.getContext(), R.string.msg_volley_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // ImageLoader can call onResponse at once with a null bitmap when the image is not
                // cached. The check keeps the progress bar visible until the real bitmap arrives.
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());

                    if(pBar != null){
                        pBar.setVisibility(View.GONE);
                    }
                }

            }
        };
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue created in onCreateDialog; any load that has not finished never reaches
        // the listener.
        rq.stop();
    }
}
