package com.calmerio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ORIGIN = "https://app-portal.example";

    @Test
    public void launchOpensLoginNotLanding() throws Exception {
        WebView webView = AppHost.launch().getBridge().getWebView();

        assertEquals(ORIGIN + "/login", webView.getUrl());
        assertEquals(ORIGIN + "/login", shadowOf(webView).getLastLoadedUrl());
    }
}
