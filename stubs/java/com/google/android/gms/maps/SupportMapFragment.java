/*
 * Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps), a map renderer that
 * is not rebuilt: its view is a plain frame that shows the map's open info window.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The map, or null while the fragment has no view yet. */
    public GoogleMap getMap() {
        if (map == null && getView() != null) {
            map = new GoogleMap((FrameLayout) getView());
        }
        return map;
    }
}
