/*
 * Shared Robolectric setup for the bridge tests: it creates or starts MainActivity, optionally
 * swaps selected string resources, and then reaches the WebView, its `Android` JavaScript
 * interface and the main looper. Each create fills the static config map and picks
 * ConfiguredActivity whenever that map is non-empty. call then invokes a bridge method
 * reflectively and idles the looper, so posted UI work has run before anything is asserted.
 */
package com.bravimex.apps.apeappscore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

// Starts MainActivity as the host does, with the shipped config or with some config strings answered otherwise,
// and calls the bridge `Android` as the page does.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static and shared by every activity instance. create clears it first, so overrides from an
     * earlier test never leak into the next.
     */
    static final Map<Integer, String> config = new HashMap<>();

    public static class ConfiguredActivity extends MainActivity {
        private Resources resources;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Built once per activity, and only after the base resources exist. An id present in
            // config wins even when its value is an empty string.
            if (resources == null && base != null) {
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return config.containsKey(id) ? config.get(id) : super.getString(id);
                    }
                };
            }
            return resources != null ? resources : base;
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    Object bridge;

    // onCreate only, as far as the start page
    @SuppressWarnings("unchecked")
    MainActivity create(Intent intent, Object... idsAndValues) {
        config.clear();
        // Arguments come in id/value pairs; e.g. (R.string.app_id, "77") puts 77 under app_id. An
        // odd count throws ArrayIndexOutOfBoundsException, and a wrong type throws
        // ClassCastException.
        for (int i = 0; i < idsAndValues.length; i += 2) {
            config.put((Integer) idsAndValues[i], (String) idsAndValues[i + 1]);
        }
        Class<?> type = config.isEmpty() ? MainActivity.class : ConfiguredActivity.class;
        controller = Robolectric.buildActivity((Class<MainActivity>) type, intent).create();
        activity = controller.get();
        webView = activity.findViewById(R.id.wvMain);
        bridge = shadowOf(webView).getJavascriptInterface("Android");
        return activity;
    }

    MainActivity start(Intent intent, Object... idsAndValues) {
        create(intent, idsAndValues);
        // Runs the rest of the lifecycle up to a visible activity, then drains the main looper.
        controller.start().postCreate(null).resume().visible();
        idle();
        return activity;
    }

    MainActivity start(Object... idsAndValues) {
        return start(null, idsAndValues);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    // a small HTTP server on the loopback address answering every request with the handler
    HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Object call(String name, Object... args) throws Exception {
        // Matches on name and argument count only and takes the first match. The reflective invoke
        // wraps any exception from the bridge in an InvocationTargetException.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
