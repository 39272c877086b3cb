package com.prilaria.couponland;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void opens() {
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        System.out.println("URL " + org.robolectric.Shadows.shadowOf((android.webkit.WebView) a.findViewById(com.prilaria.couponland.ta00140.R.id.webView)).getLastLoadedUrl());
        System.out.println("target " + a.getApplicationInfo().targetSdkVersion);
    }
}
