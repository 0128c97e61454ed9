/*
 * Robolectric tests that launch the app through AppHost.launch, keep the WebView, the
 * WebViewClient the activity installed on it and the connectivity shadow, and then act as Android
 * would: they call client callbacks, the network callback, lifecycle steps and permission results
 * directly. Timed behaviour is checked by advancing the main looper in exact steps and asserting
 * just before and at each delay. Every test starts from the fresh launch that launch() makes, so
 * the fields hold no state between tests.
 */
package com.calmerio.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * LOGIN and PAGE both sit under ORIGIN; ORIGIN + "/" is the landing page and also the base URL
     * of the offline card.
     */
    private static final String ORIGIN = "https://app-portal.example";
    private static final String LOGIN = ORIGIN + "/login";
    private static final String PAGE = ORIGIN + "/journal";

    private ActivityController<MainActivity> controller;
    private MainActivity app;
    private WebView webView;
    private WebViewClient client;
    private ShadowConnectivityManager network;
    /**
     * The network info active at launch, kept so that online(true) can restore it after
     * online(false) has cleared it.
     */
    private NetworkInfo activeNetwork;

    @Before
    public void launch() throws Exception {
        // AppHost.launch opens whatever activity the manifest marks as launcher and casts its
        // controller, so this assumes that activity is MainActivity.
        controller = AppHost.launch();
        app = controller.get();
        webView = app.getBridge().getWebView();
        // The tests call this client's callbacks themselves, because no page really loads under
        // Robolectric.
        client = shadowOf(webView).getWebViewClient();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        network = shadowOf(cm);
        activeNetwork = cm.getActiveNetworkInfo();
    }

    private void idle(long millis) {
        // Runs every task posted to the paused main looper that falls due within the window;
        // splitting idle(599) and idle(1) pins a delay at exactly 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void online(boolean online) {
        // A null active network is what the app is expected to treat as offline.
        network.setActiveNetworkInfo(online ? activeNetwork : null);
    }

    /** The WebView's report of a failed load, for the page itself or for one of its parts. */
    private void loadError(boolean mainFrame) {
        // Only isForMainFrame changes between calls; the error object is passed as null.
        client.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(PAGE); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, null);
    }

    private String offlineCard() {
        // Null until the app has loaded some HTML with loadDataWithBaseURL, so offlineCard()
        // returns null when no card has shown.
        var card = shadowOf(webView).getLastLoadDataWithBaseURL();
        return card == null ? null : card.data;
    }

    /**
     * A pull to refresh. Robolectric runs no spinner animation to its end, where SwipeRefreshLayout
     * calls its listener, so the listener is called as the layout would call it.
     */
    private void pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // Reads the private field that holds the refresh listener, so this depends on that field
        // name inside SwipeRefreshLayout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Puts the spinner on first, as a real pull does, so the tests can see when the app turns
        // it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void launchOpensLoginNotLanding() {
        // Launch should open the login URL directly rather than ORIGIN + "/".
        assertEquals(LOGIN, webView.getUrl());
    }

    @Test
    public void marksTheNativeShellOnce() throws Exception {
        String agent = webView.getSettings().getUserAgentString();
        // The mark is added as a suffix to the user agent, together with a cookie on ORIGIN and a
        // JavaScript interface under the same name.
        assertTrue(agent.endsWith(" CalmerioNative/1.8"));
        assertTrue(CookieManager.getInstance().getCookie(ORIGIN).contains("calmerio_native=1"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("CalmerioNative"));

        // A device whose user agent already carries the mark.
        RoboWebSettings.setDefaultUserAgentOverride("Agent CalmerioNative/1.8");
        try {
            WebView again = AppHost.launch().get().getBridge().getWebView();
            assertEquals("Agent CalmerioNative/1.8", again.getSettings().getUserAgentString());
        } finally {
            // Clears the static override even when an assertion fails, so later launches start
            // from the default agent.
            RoboWebSettings.setDefaultUserAgentOverride(null);
        }
    }

    @Test
    public void statusBarIsWhiteWithDarkIconsAfterStartAndResume() {
        // Round 0 checks the state after launch; round 1 checks it after a resume that follows the
        // test setting a black bar with dark-mode icons, so resume has to apply white and light
        // again.
        for (int round = 0; round < 2; round++) {
            assertEquals(0xFFFFFFFF, app.getWindow().getStatusBarColor());
            assertTrue(WindowCompat.getInsetsController(app.getWindow(), webView)
                    .isAppearanceLightStatusBars());
            app.getWindow().setStatusBarColor(0xFF000000);
            WindowCompat.getInsetsController(app.getWindow(), webView).setAppearanceLightStatusBars(false);
            controller.pause().resume();
        }
    }

    @Test
    public void pullToRefreshReloadsLivePagesAndOpensLoginElsewhere() throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) webView.getParent();
        // The refresh layout wraps the WebView and is the first child of its own parent.
        assertEquals(0, ((ViewGroup) swipe.getParent()).indexOfChild(swipe));
        webView.scrollTo(0, 300);
        // At scroll 300 the page keeps the gesture; only at the top can the layout start a
        // refresh.
        assertTrue(swipe.canChildScrollUp());
        webView.scrollTo(0, 0);
        assertFalse(swipe.canChildScrollUp());

        webView.loadUrl(PAGE);
        pull(swipe);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(PAGE, webView.getUrl());
        // The spinner stays on for 2500 ms after a reload: it is still on at 2499 ms and off at
        // 2500 ms.
        idle(2499);
        assertTrue(swipe.isRefreshing());
        idle(1);
        assertFalse(swipe.isRefreshing());

        // The landing page (and the offline card, whose URL is its base URL) and a foreign page.
        for (String away : new String[] {ORIGIN + "/", "https://elsewhere.example/news"}) {
            webView.loadUrl(away);
            pull(swipe);
            // The message names the URL in case of a failure; neither the landing page nor a
            // foreign page is reloaded, and both lead to LOGIN.
            assertEquals(away, LOGIN, webView.getUrl());
        }
        // Still one reload, the one from PAGE, so the loop caused none.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void offlineCardShowsForPageErrorsAndTryAgainOpensLogin() {
        webView.loadUrl(PAGE);
        online(false);
        // A failed subresource shows no card, even while offline.
        loadError(false);
        assertNull(offlineCard());

        loadError(true);
        assertEquals(ORIGIN + "/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(offlineCard().contains("You're offline"));
        // The card's button calls CalmerioNative.retry(); the next line calls it as the button
        // would.
        assertTrue(offlineCard().contains("onclick=\"try{CalmerioNative.retry()}"));

        ((MainActivity.CalmerioBridge) shadowOf(webView).getJavascriptInterface("CalmerioNative")).retry();
        assertEquals(LOGIN, webView.getUrl());
    }

    @Test
    public void pageErrorWhileOnlineRetriesLogin() {
        webView.loadUrl(PAGE);
        // While online, a page error leads to LOGIN after 600 ms: PAGE is still loaded at 599 ms
        // and LOGIN at 600 ms.
        loadError(true);
        idle(599);
        assertEquals(PAGE, webView.getUrl());
        idle(1);
        assertEquals(LOGIN, webView.getUrl());

        // The server is out of reach: login fails again and the offline card shows.
        loadError(true);
        assertNotNull(offlineCard());

        // A second error while the check is pending opens login again 900 ms after it.
        webView.loadUrl(PAGE);
        // First error at t=0 and second at t=100; PAGE is reloaded at t=600 and LOGIN only appears
        // at t=1000, which is 900 ms after the second error.
        loadError(true);
        idle(100);
        loadError(true);
        idle(500);
        webView.loadUrl(PAGE);
        idle(399);
        assertEquals(PAGE, webView.getUrl());
        idle(1);
        assertEquals(LOGIN, webView.getUrl());

        // Login loads; then the network is gone when the check runs.
        client.onPageFinished(webView, LOGIN);
        var lastCard = shadowOf(webView).getLastLoadDataWithBaseURL();
        loadError(true);
        online(false);
        // The card does not show when the error arrives; it shows 600 ms later, once the check
        // finds no network.
        assertSame(lastCard, shadowOf(webView).getLastLoadDataWithBaseURL());
        idle(600);
        assertNotSame(lastCard, shadowOf(webView).getLastLoadDataWithBaseURL());
    }

    @Test
    public void networkBackReopensLoginOnlyAfterFailures() {
        // The network callback the app registered at launch.
        ConnectivityManager.NetworkCallback callback = network.getNetworkCallbacks().iterator().next();
        webView.loadUrl(PAGE);
        callback.onAvailable(null);
        // The network coming back without an earlier failure leaves the page as it is.
        assertEquals(PAGE, webView.getUrl());

        // The offline card shows; its own document leaves the flags as they were.
        online(false);
        loadError(true);
        // The card's own document finishes as about:blank and must not clear the failure, so the
        // network coming back still opens LOGIN.
        client.onPageFinished(webView, "about:blank");
        online(true);
        callback.onAvailable(null);
        assertEquals(LOGIN, webView.getUrl());

        webView.loadUrl(PAGE);
        // An error while online also counts as a failure that the network coming back turns into
        // LOGIN.
        loadError(true);
        callback.onAvailable(null);
        assertEquals(LOGIN, webView.getUrl());

        controller.pause().stop().destroy();
        // Destroying the activity unregisters its network callback.
        assertTrue(network.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void resumeOntoTheOfflineCardOpensLoginWhenOnline() {
        webView.loadUrl(PAGE);
        controller.pause().resume();
        // idle(0) runs the tasks that resume posts without a delay.
        idle(0);
        assertEquals(PAGE, webView.getUrl());

        online(false);
        loadError(true);
        controller.pause().resume();
        idle(0);
        // Resuming onto the card while still offline stays put.
        assertEquals(PAGE, webView.getUrl());

        online(true);
        controller.pause().resume();
        idle(0);
        assertEquals(LOGIN, webView.getUrl());
    }

    @Test
    public void asksForPermissionsThenRecoversAndOpensExactAlarmSettings() {
        shadowOf(app.getApplication()).grantPermissions(CAMERA);
        // The request comes 1200 ms after launch, asks with code 4201 and leaves out CAMERA
        // because it is already granted.
        idle(1199);
        assertNull(shadowOf(app).getLastRequestedPermission());
        idle(1);
        PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(4201, asked.requestCode);
        assertArrayEquals(new String[] {POST_NOTIFICATIONS, RECORD_AUDIO, READ_MEDIA_IMAGES},
                asked.requestedPermissions);
        // Takes the dialog intent off the queue, so later checks see only activities the app
        // starts.
        shadowOf(app).getNextStartedActivity(); // the system's permission dialog

        shadowOf(app.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        webView.loadUrl("https://elsewhere.example/news");
        // Only notifications are granted; LOGIN opens 200 ms later even from a foreign page, and
        // the exact-alarm settings open with the app's package URI 400 ms after the result.
        app.onRequestPermissionsResult(4201, asked.requestedPermissions, new int[] {0, -1, -1});
        idle(199);
        assertEquals("https://elsewhere.example/news", webView.getUrl());
        idle(1);
        assertEquals(LOGIN, webView.getUrl());
        idle(199);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals(Uri.parse("package:com.calmerio.app"), settings.getData());
    }

    @Test
    public void exactAlarmSettingsOpenOnlyWhenNotificationsAllowAndAlarmsDoNot() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        idle(1200);
        shadowOf(app).getNextStartedActivity(); // the system's permission dialog
        // With notifications denied, no settings screen opens within the 400 ms window.
        app.onRequestPermissionsResult(4201, new String[] {POST_NOTIFICATIONS}, new int[] {-1});
        idle(400);
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getApplication()).grantPermissions(POST_NOTIFICATIONS, RECORD_AUDIO, CAMERA,
                READ_MEDIA_IMAGES);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // With everything granted and exact alarms allowed, the app neither asks nor opens
        // settings.
        MainActivity allowed = AppHost.launch().get();
        idle(1200);
        assertNull(shadowOf(allowed).getNextStartedActivity());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // With everything granted but exact alarms blocked, there is no permission request, yet
        // the settings screen still opens.
        MainActivity nothingToAsk = AppHost.launch().get();
        idle(1200);
        assertNull(shadowOf(nothingToAsk).getLastRequestedPermission());
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                shadowOf(nothingToAsk).getNextStartedActivity().getAction());
    }

    @Test
    public void asksForLocationOnceAfterTheFirstWebPage() {
        shadowOf(app.getApplication()).grantPermissions(POST_NOTIFICATIONS, RECORD_AUDIO, CAMERA,
                READ_MEDIA_IMAGES);
        // about:blank does not count as the first web page.
        client.onPageFinished(webView, "about:blank");
        idle(1500);
        assertNull(shadowOf(app).getLastRequestedPermission());

        client.onPageFinished(webView, LOGIN);
        idle(1499);
        assertNull(shadowOf(app).getLastRequestedPermission());
        // Location is asked for 1500 ms after the first real page, with code 4202, fine before
        // coarse.
        idle(1);
        PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(4202, asked.requestCode);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                asked.requestedPermissions);

        client.onPageFinished(webView, PAGE);
        idle(1500);
        // A later page leaves the same request object in place, so the app asked only once.
        assertSame(asked, shadowOf(app).getLastRequestedPermission());
    }
}
