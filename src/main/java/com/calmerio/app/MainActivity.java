/*
 * Hosts the Capacitor WebView and keeps it on the live site: it always starts at the login page,
 * reloads on pull-to-refresh and swaps in a local offline card when a main-frame load fails. The
 * flags showingOffline, softRetryScheduled and softRetryLoading are shared by the WebViewClient
 * callbacks, the network callback, onResume and the card's JavaScript bridge, so they decide when
 * to retry and when to give up. onCreate wraps and configures the WebView first and posts the
 * first load afterwards. Runtime permissions are asked 1200 ms after start, the exact-alarm
 * settings screen follows them, and location is asked once after the first web page finishes.
 */
package com.calmerio.app;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Capacitor shell that always enters at the login page, offers pull-to-refresh,
 * shows a local offline card when the network is down and asks for runtime permissions.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Every live URL test compares against this origin by string prefix, so it must carry no
     * trailing slash for the "/", "/?" and "/#" checks to line up.
     */
    private static final String APP_ORIGIN = "https://app-portal.example";
    private static final String LOGIN_URL = APP_ORIGIN + "/login";
    private static final String APP_HOME_URL = APP_ORIGIN + "/app";
    /**
     * Only this request code triggers follow-up work in onRequestPermissionsResult. The location
     * code is never checked there, so a location answer changes nothing.
     */
    private static final int REQ_RUNTIME_PERMS = 4201;
    private static final int REQ_LOCATION_PERMS = 4202;

    private SwipeRefreshLayout swipeRefresh;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * True while the local offline card is displayed. The network callback and onResume use it to
     * decide whether to go back to login.
     */
    private boolean showingOffline = false;
    /**
     * Set by the first main-frame error while its 600 ms check is pending. It is cleared by
     * openLiveEntry, showOffline, onPageFinished and the second-error path.
     */
    private boolean softRetryScheduled = false;
    /**
     * Set once the soft-retry check has reloaded login, so a further main-frame error goes
     * straight to the offline card instead of another retry.
     */
    private boolean softRetryLoading = false;
    /**
     * Per activity instance, so the location prompt comes at most once until the activity is
     * recreated.
     */
    private boolean locationAskedThisSession = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle means no prior state is restored, so every
        // creation starts fresh and openLiveEntry decides the page.
        super.onCreate(null);

        ensureStatusBarVisible();
        markNativeShell();
        enablePullToRefresh();

        // Posting defers the first load until the WebView has been wrapped and given its client
        // below, so that load's errors reach the custom onReceivedError.
        getWindow().getDecorView().post(() -> openLiveEntry());
        getWindow().getDecorView().postDelayed(this::requestInstallPermissions, 1200);
        registerNetworkRetry();
    }

    @Override
    public void onDestroy() {
        // The callback is removed before super tears down the activity, so onAvailable cannot fire
        // against a destroyed WebView.
        unregisterNetworkRetry();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ensureStatusBarVisible();
        getWindow().getDecorView().post(() -> {
            if (!looksOnline()) return;
            WebView wv = bridgeWebView();
            if (wv == null) return;
            String url = wv.getUrl();

            // Offline, the WebView is left alone. Online, login is reloaded when the card is up,
            // when there is no URL, when the URL is not http(s), or when it matches
            // isOfflineDocument. An ordinary app page survives a resume untouched.
            if (showingOffline || url == null || !url.startsWith("http") || isOfflineDocument(url)) {
                openLiveEntry();
            }
        });
    }

    private WebView bridgeWebView() {
        if (getBridge() == null) return null;
        return getBridge().getWebView();
    }

    /** True for the site's root landing page. */
    private boolean isLanding(String url) {
        return url.equals(APP_ORIGIN)
                || url.equals(APP_ORIGIN + "/")
                || url.startsWith(APP_ORIGIN + "/?")
                || url.startsWith(APP_ORIGIN + "/#");
    }

    private boolean isOfflineDocument(String url) {
        return url.startsWith("data:")
                || url.startsWith("about:")
                || "Connection problem".equals(url)
                || url.contains("You're offline");
    }

    private void markNativeShell() {
        WebView wv = bridgeWebView();
        if (wv == null) return;

        WebSettings settings = wv.getSettings();
        String ua = settings.getUserAgentString();
        // The contains check keeps the token from being appended twice when the same WebView is
        // configured again.
        if (ua == null || !ua.contains("CalmerioNative")) {
            settings.setUserAgentString((ua != null ? ua : "")
                    + " CalmerioNative/1.8");
        }
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // This name must match the CalmerioNative.retry() call in the offline card's button.
        wv.addJavascriptInterface(new CalmerioBridge(), "CalmerioNative");

        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // A Max-Age of 31536000 seconds is 365 × 86400, so the cookie lasts one year. flush()
            // then writes it to persistent storage.
            cm.setCookie(APP_ORIGIN,
                    "calmerio_native=1; Path=/; Max-Age=31536000; SameSite=Lax");
            cm.flush();
        } catch (Exception ignored) { }
    }

    /** Always opens the login page as the entry, not the landing page. */
    private void openLiveEntry() {
        showingOffline = false;
        softRetryScheduled = false;
        WebView wv = bridgeWebView();
        if (wv == null) return;
        // Cancelling the current load first stops it from racing the login load in the callbacks.
        wv.stopLoading();
        wv.loadUrl(LOGIN_URL);
    }

    private void recoverLive() {
        showingOffline = false;
        softRetryScheduled = false;
        WebView wv = bridgeWebView();
        if (wv == null) return;
        String url = wv.getUrl();
        if (url != null && url.startsWith(APP_ORIGIN)
                && !isOfflineDocument(url) && !isLanding(url)) {
            wv.reload();
            return;
        }
        openLiveEntry();
    }

    /** Try again / offline CTA — always back to login, never landing. */
    private void openLiveLogin() {
        openLiveEntry();
    }

    private boolean looksOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the device is assumed online, so the retry paths still try
        // the network.
        if (cm == null) return true;
        Network net = cm.getActiveNetwork();
        if (net == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        // Any other transport, or no capabilities, counts as offline even when an active network
        // exists.
        return caps != null
                && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    private void registerNetworkRetry() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // onAvailable runs on a connectivity thread, while WebView calls must run on the
                // UI thread. Nothing happens unless the card is showing or a soft retry is
                // pending.
                runOnUiThread(() -> {
                    if (showingOffline || softRetryScheduled) openLiveEntry();
                });
            }
        };
        try {
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            // On failure the field is nulled, so unregisterNetworkRetry skips the unregister call.
            networkCallback = null;
        }
    }

    private void unregisterNetworkRetry() {
        if (networkCallback == null) return;
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try { cm.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) { }
        }
        networkCallback = null;
    }

    private void ensureStatusBarVisible() {
        // Called from both onCreate and onResume, so the status bar is visible and white with dark
        // icons again after returning to the app.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getWindow().setStatusBarColor(Color.WHITE);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(true);
        }
    }

    private void requestInstallPermissions() {
        if (isFinishing() || isDestroyed()) return;

        List<String> needed = new ArrayList<>();

        // Only permissions not yet granted are collected, so an empty list means nothing to ask
        // and control goes straight to the exact-alarm step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.CAMERA);
        }
        // Image access has one entry per API level: READ_MEDIA_IMAGES on 33 and above,
        // READ_EXTERNAL_STORAGE below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!needed.isEmpty()) {
            // When a dialog is shown, the exact-alarm step runs later from
            // onRequestPermissionsResult rather than here.
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), REQ_RUNTIME_PERMS);
        } else {
            requestExactAlarmIfNeeded();
        }
    }

    private void maybeRequestLocationAfterFirstPaint() {
        // The flag is set before checking grants, so the method does its work at most once per
        // instance even when everything is already granted.
        if (locationAskedThisSession || isFinishing() || isDestroyed()) return;
        locationAskedThisSession = true;

        List<String> needed = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), REQ_LOCATION_PERMS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_RUNTIME_PERMS) {
            // The two posts run in delay order: recoverLive at 200 ms refreshes the page, then the
            // exact-alarm screen may open at 400 ms.
            getWindow().getDecorView().postDelayed(this::requestExactAlarmIfNeeded, 400);
            getWindow().getDecorView().postDelayed(this::recoverLive, 200);
        }
    }

    private void requestExactAlarmIfNeeded() {
        if (isFinishing() || isDestroyed()) return;
        // canScheduleExactAlarms exists only from API 31. On 33 and above the screen is also
        // skipped while notifications are denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am == null || am.canScheduleExactAlarms()) return;

        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + getPackageName()));
            // Any failure to open the settings screen, such as no activity handling the intent, is
            // ignored.
            startActivity(intent);
        } catch (Exception ignored) { }
    }

    private void enablePullToRefresh() {
        WebView wv = bridgeWebView();
        if (wv == null) return;

        ViewGroup parent = (ViewGroup) wv.getParent();
        // The instanceof check stops the WebView from being wrapped twice when it already sits
        // inside a SwipeRefreshLayout.
        if (parent == null || wv.getParent() instanceof SwipeRefreshLayout) return;

        // The WebView's old position is kept, so the wrapper takes the same place among the
        // parent's children.
        int index = parent.indexOfChild(wv);
        parent.removeView(wv);

        swipeRefresh = new SwipeRefreshLayout(this);
        swipeRefresh.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // These three colors cycle in the refresh spinner.
        swipeRefresh.setColorSchemeColors(0xFF7B2FFF, 0xFF9B5FFF, 0xFF5A1FCC);

        swipeRefresh.addView(wv, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(swipeRefresh, index);

        // Only allow pull-to-refresh when the web page is at the very top,
        // otherwise the native refresh gesture swallows normal scroll gestures.
        swipeRefresh.setOnChildScrollUpCallback((parentView, child) -> wv.getScrollY() > 0);

        swipeRefresh.setOnRefreshListener(() -> {
            recoverLive();
            // The spinner is cleared after 2500 ms even if no page ever finishes, for example when
            // the reload hangs.
            swipeRefresh.postDelayed(() -> {
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            }, 2500);
        });

        // The Capacitor client is subclassed and each override calls super, so the bridge keeps
        // its own page handling.
        wv.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

                // Only http(s) pages clear the retry state and schedule the one-time location
                // prompt 1500 ms later.
                if (url != null && url.startsWith("http")) {
                    showingOffline = false;
                    softRetryScheduled = false;
                    softRetryLoading = false;
                    view.postDelayed(() -> maybeRequestLocationAfterFirstPaint(), 1500);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Sub-resource errors fall through to the default handling. Only main-frame
                // failures take the offline or retry paths.
                if (request != null && request.isForMainFrame()) {
                    if (!looksOnline()) {
                        showOffline(view);
                        return;
                    }

                    // The check's own reload of login failed too, so the server is out of reach:
                    // the offline card shows instead of another reload.
                    if (softRetryLoading) {
                        showOffline(view);
                        return;
                    }

                    // Main-frame errors alternate between two paths. The first schedules a check
                    // after 600 ms. A second error while that is pending reloads login after 900
                    // ms and clears the flag, so the next error starts over unless the check has
                    // already reloaded login.
                    if (softRetryScheduled) {
                        softRetryScheduled = false;
                        view.postDelayed(() -> openLiveEntry(), 900);
                        return;
                    }

                    softRetryScheduled = true;
                    view.postDelayed(() -> {
                        // The connection is checked again when the delay ends. If it is down, the
                        // card replaces the retry.
                        if (!looksOnline()) {
                            showOffline(view);
                            return;
                        }
                        openLiveEntry();
                        // Set after openLiveEntry, because that call resets softRetryScheduled but
                        // not this flag.
                        softRetryLoading = true;
                    }, 600);
                    return;
                }
                // Reached only for errors outside the main frame, or requests that are null.
                super.onReceivedError(view, request, error);
            }
        });
    }

    private void showOffline(WebView wv) {
        showingOffline = true;
        softRetryScheduled = false;
        softRetryLoading = false;
        // The card loads under the app origin as base URL, so its document belongs to that origin
        // rather than an opaque data origin.
        wv.loadDataWithBaseURL(
                APP_ORIGIN + "/",
                offlineHtml(),
                "text/html",
                "UTF-8",
                null);
        // Stops a pull-to-refresh spinner that was started before the failure.
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    /** Local offline card — Try again → login. */
    private String offlineHtml() {
        // The button calls the bridge's retry(). If the interface is missing, the catch navigates
        // to LOGIN_URL directly. The logo hides itself when it cannot load, which is the case
        // while offline.
        return "<!DOCTYPE html><html><head><meta charset='utf-8'/>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1,viewport-fit=cover'/>"
                + "<title>You're offline</title>"
                + "<style>"
                + "html,body{margin:0;height:100%;font-family:system-ui,sans-serif;background:#f6f3ff;color:#0f172a;display:flex;align-items:center;justify-content:center;}"
                + ".card{max-width:22rem;margin:1.25rem;padding:1.75rem;border-radius:1.25rem;background:#fff;box-shadow:0 10px 30px rgba(123,47,255,.12);text-align:center;}"
                + ".logo{width:72px;height:72px;margin:0 auto 1rem;display:block;border-radius:1rem;}"
                + "h1{font-size:1.25rem;margin:0 0 .5rem;}p{margin:0 0 1.25rem;color:#64748b;line-height:1.5;font-size:.95rem;}"
                + "button{appearance:none;border:0;border-radius:999px;background:#7B2FFF;color:#fff;font-weight:700;padding:.85rem 1.4rem;font-size:.95rem;}"
                + "</style></head><body><div class='card'>"
                + "<img class='logo' alt='Calmerio' src='" + APP_ORIGIN + "/logo.png' onerror=\"this.style.display='none'\"/>"
                + "<h1>You're offline</h1>"
                + "<p>Calmerio needs an internet connection. Check your network, then try again.</p>"
                + "<button type='button' onclick=\"try{CalmerioNative.retry()}catch(e){location.replace('"
                + LOGIN_URL + "')}\">Try again</button>"
                + "</div></body></html>";
    }

    /**
     * Registered under the name "CalmerioNative", so page scripts call its annotated methods on a
     * WebView background thread.
     */
    public class CalmerioBridge {
        @JavascriptInterface
        public void retry() {
            // Each retry is moved onto the UI thread because the WebView can only be driven from
            // there.
            runOnUiThread(() -> openLiveLogin());
        }
    }
}
