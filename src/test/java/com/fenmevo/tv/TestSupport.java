/*
 * Gives each test a fresh loopback HTTP server on a free port, plus helpers that drive the main
 * window under Robolectric. As a JUnit rule, it starts the server before each test and stops it
 * after. Contexts registered with answer and the hits counts therefore last for one test only.
 * Tests register paths with answer and store EPG addresses that point at url(path) through
 * storeEpg. They then start the activity and read back what its WebView loaded, or call the
 * objects it exposes to the page. waitFor lets the app's background threads finish while it
 * advances the paused main looper.
 */
package com.fenmevo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.selsatix.vjmedia.js.EPGPlayerInterface;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/** A loopback HTTP server for each test, and the host's part of starting the main window. */
final class TestSupport extends ExternalResource {
    /**
     * The intent action that startMain makes unbindable, so the activity always starts without the
     * box service.
     */
    static final String SITV_ACTION = "com.fonsview.sitv.ISitvService";

    HttpServer server;
    /**
     * Request counts per registered path. The server's handler threads update it, hence a
     * concurrent map.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    @Override
    protected void before() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back. Backlog 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @Override
    protected void after() {
        // Delay 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** Answers path with code and body, counting the requests. */
    TestSupport answer(String path, int code, String body) {
        // HttpServer refuses a second context on the same path, so each path is answered once per
        // test. The count goes up before the reply is written.
        server.createContext(path, exchange -> {
            hits.merge(path, 1, Integer::sum);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, which means no body. Otherwise the exact byte
            // count is sent; for example, "APK" gives 3.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    void storeEpg(String first, String second) {
        // Saves the name "home" and both addresses through the same call the page uses, so the
        // next activity started finds them stored.
        new EPGBrowserInterface(RuntimeEnvironment.getApplication(), null, null).setEPGInfo("home", url(first), url(second));
    }

    /** Starts the main window on a stored EPG that this server answers. */
    VJTVActivity startWithEpg() {
        // An empty 200 is enough for /first to count as reachable.
        answer("/first", 200, "");
        storeEpg("/first", "/second");
        return startMain(null);
    }

    /** Runs the main looper and its clock with real time, for the code's own threads, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 20 ms, about 20 s in all. Each round sleeps real time for the
        // app's threads, then moves the looper's clock on by the same amount, so posted and
        // delayed messages run.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checks once more after the loop, so a condition met on the last round still passes and a
        // timeout fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Starts the main window with the box service absent. */
    static VJTVActivity startMain(Intent intent) {
        // Robolectric fails any bind to this action, so the activity takes its path for an absent
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(SITV_ACTION);
        // setup drives create, start, resume and visible in order, so the returned activity is
        // fully shown.
        return Robolectric.buildActivity(VJTVActivity.class, intent).setup().get();
    }

    static void createSurface(VJTVActivity activity) {
        SurfaceView surface = activity.findViewById(R.id.videoCtrl);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric creates no surface by itself, so each registered callback is told by hand
        // that the video surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Runs the action, which must end the app with System.exit(0); the JVM stays. */
    static void assertExits(Runnable action) {
        // A manager that permits everything except exit, which turns System.exit into a
        // SecurityException the test can catch.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // Reached only if the action returned without exiting.
            fail("the app did not end");
        } catch (SecurityException e) {
            // Only status 0 passes. Any other status fails here with its value in the message.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Cleared in finally, so a failed assertion cannot leave later tests unable to exit.
            System.setSecurityManager(null);
        }
    }

    static WebView web(VJTVActivity activity) {
        return activity.findViewById(R.id.webCtrl);
    }

    static String lastUrl(VJTVActivity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    static EPGBrowserInterface browser(VJTVActivity activity) {
        // Looked up by the name under which the activity hands the object to the page's
        // JavaScript.
        return (EPGBrowserInterface) shadowOf(web(activity)).getJavascriptInterface("VJBrowser");
    }

    static EPGPlayerInterface player(VJTVActivity activity) {
        return (EPGPlayerInterface) shadowOf(web(activity)).getJavascriptInterface("VJPlayer");
    }
}
