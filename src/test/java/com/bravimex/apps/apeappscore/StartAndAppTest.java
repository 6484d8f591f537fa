/*
 * Covers start-up and the app-level bridge calls: the start page or remote host, window and status
 * bar settings, and focus and blur events. It also covers launch parameters from intent extras and
 * pinned shortcuts, back and quit handling, link routing, custom tabs, and the microphone and
 * location permission prompts. Most tests start the activity, then compare the last URL loaded
 * into the WebView, or the intents and results Robolectric records. A few drive the WebViewClient
 * and WebChromeClient directly through their shadows.
 */
package com.bravimex.apps.apeappscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class StartAndAppTest extends AppTestBase {

    @Test
    public void startLoadsStartPageWithBridgeAndRoutesPrint() {
        // onCreate alone must already load the local start page and expose the bridge.
        create(null);
        assertTrue(bridge != null);
        assertEquals("file:///android_asset/html5/app/index.html", lastUrl());
        // Finishing the page injects a window.print that routes to the bridge's printCalled.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, lastUrl());
        assertEquals("javascript:window.print = function() { Android.printCalled(); };", lastUrl());
    }

    @Test
    public void startWithRemoteHostFullscreenAndLandscape() throws Exception {
        // Only onCreate runs, so orientation, fullscreen and the remote start URL must all be set
        // there.
        create(null, R.string.remote_host, "https://app.example/", R.string.go_fullscreen, "1", R.string.force_landscape, "1");
        assertEquals("https://app.example/", lastUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // A remote start page means checkIfPackaged answers false.
        assertEquals(false, call("checkIfPackaged"));
    }

    @Test
    public void focusBlurAndTtsShutDown() throws Exception {
        start();
        // Resuming dispatches a focus event into the page, and pausing dispatches a blur event.
        assertEquals("javascript:window.dispatchEvent(new Event('focus'));", lastUrl());
        controller.pause();
        idle();
        assertEquals("javascript:window.dispatchEvent(new Event('blur'));", lastUrl());
        call("doTTS", "hi");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Destroying the activity must shut down the speech engine that doTTS created.
        controller.stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void appFacts() throws Exception {
        start();
        assertEquals(1, call("getReleaseCode"));
        assertEquals(true, call("checkIfPackaged"));
        assertEquals("2", call("getPlatform"));
        assertEquals(false, call("getIsTv"));
        assertEquals(Build.MODEL, call("getDeviceName"));
        // Fixed facts the test expects from the shipped config: release code 1, platform 2, not a
        // TV, and the model name from Build.
        assertEquals(true, call("checkForWAC"));
        call("clearSplash");
        assertNull(call("getLaunchParm"));
    }

    @Test
    public void launchParmFromEachExtra() throws Exception {
        start(new Intent().putExtra("launch_path", "/docs/a.txt"));
        // A launch_path extra is handed over as launch_path=<value>, while wac_shortcut_intent is
        // handed over as it is.
        assertEquals("launch_path=/docs/a.txt", call("getLaunchParm"));
        start(new Intent().putExtra("wac_shortcut_intent", "level=3"));
        assertEquals("level=3", call("getLaunchParm"));
    }

    @Test
    public void backRunsPageHandlerUntilNull() throws Exception {
        start();
        // The handler is a page function name. Back then runs javascript:goBack(), and the
        // activity stays open.
        call("setOnBackHandler", "goBack");
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals("javascript:goBack()", lastUrl());
        assertFalse(activity.isFinishing());
        // The cast passes one null argument; a bare null would be passed as the args array itself.
        call("setOnBackHandler", (Object) null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quitWithAndWithoutText() throws Exception {
        start();
        // Non-blank text finishes with RESULT_OK and the text in EXTRA_TEXT; blank text gives
        // RESULT_CANCELED.
        call("quitApplication", "saved");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("saved", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
        start();
        call("quitApplication", " ");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void lockAndUnlockOrientation() throws Exception {
        start();
        call("lockOrientation");
        // lockOrientation requests SCREEN_ORIENTATION_LOCKED, fixing the current rotation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        call("unlockOrientation");
        // Unlocking resets the requested orientation to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void statusBarColourAndIcons() throws Exception {
        start();
        WindowInsetsController insets = activity.getWindow().getInsetsController();
        call("setStatusBar", "#102030");
        assertEquals(Color.parseColor("#102030"), activity.getWindow().getStatusBarColor());
        // A dark colour clears the light-status-bar appearance, so the icons are drawn light; a
        // light colour such as #f0f0f0 sets it.
        assertEquals(0, insets.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        call("setStatusBar", "#f0f0f0");
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, insets.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        call("setStatusBar", "red");
        call("setStatusBar", (Object) null);
        // Neither red nor null changes the colour that was last set.
        assertEquals(Color.parseColor("#f0f0f0"), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void shortcutCarriesParmToNextStart() throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // A local server hands out a 4x4 PNG as the shortcut icon; it is stopped in finally even
        // if the call fails.
        HttpServer server = serve(exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        try {
            start();
            call("createShortcut", "Level 3", "level=3", url(server, "/icon.png"));
        } finally {
            server.stop(0);
        }
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Level 3", pinned.get(0).getShortLabel().toString());
        // Starting again with the pinned shortcut's intent must bring its parameter back through
        // getLaunchParm.
        start(pinned.get(0).getIntent());
        assertEquals("level=3", call("getLaunchParm"));
    }

    @Test
    public void externalLinksLeaveAppLinksStay() {
        create(null, R.string.remote_host, "https://app.example/");
        // Links on the remote host and local asset pages stay in the WebView (false) and start
        // nothing.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://app.example/page2")));
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("file:///android_asset/x.html")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other host is handed to an ACTION_VIEW intent, and the WebView load is cancelled
        // (true).
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://other.example/")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/", view.getDataString());
    }

    @Test
    public void customTab() throws Exception {
        start();
        call("launchCustomTab", "https://docs.example/help");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://docs.example/help", tab.getDataString());
        // This extra marks the intent as a Custom Tabs launch.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void microphoneGrantedToPageOnlyAfterUserAllows() {
        start();
        Map<String, Boolean> granted = new java.util.HashMap<>();
        // A fake request for audio capture that records what the app grants.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("file:///android_asset/"); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { granted.put(resources[0], true); }
            public void deny() { }
        };
        // The page's request first asks the user for RECORD_AUDIO; nothing is granted yet.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(granted.isEmpty());
        // A denied answer grants nothing; only the granted answer passes the audio resource on.
        activity.onRequestPermissionsResult(MainActivity.PERM_REQ_MICROPHONE, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(granted.isEmpty());
        activity.onRequestPermissionsResult(MainActivity.PERM_REQ_MICROPHONE, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, granted.get(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    }

    @Test
    public void geolocationAsksLocationAndAnswersOrigin() {
        start();
        String[] answered = new String[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answered[0] = origin + allow;
        // The location permission is requested, and the test expects the origin to be allowed at
        // once, before any permission result arrives.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example", callback);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("https://app.example" + true, answered[0]);
    }

    /**
     * Builds a main-frame GET request carrying just a URL, for shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
