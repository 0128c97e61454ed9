package com.calmerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of a start, with Robolectric standing in for the Android device and its System
 * WebView: `mvn -q test -Dtest=AppHost` launches the app and prints what a person would check.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** Sets the device's WebView package, then launches the manifest's MAIN/LAUNCHER activity. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);

        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> entry =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return (ActivityController<MainActivity>) (ActivityController<?>)
                Robolectric.buildActivity(entry, launcher).setup();
    }

    @Test
    public void start() throws Exception {
        MainActivity app = launch().get();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        WebView webView = app.getBridge().getWebView();
        System.out.println("URL:         " + webView.getUrl());
        System.out.println("User agent:  " + webView.getSettings().getUserAgentString());
        System.out.printf("Status bar:  %08x%n", app.getWindow().getStatusBarColor());
        System.out.println("Permissions: "
                + String.join(", ", shadowOf(app).getLastRequestedPermission().requestedPermissions));
    }
}
