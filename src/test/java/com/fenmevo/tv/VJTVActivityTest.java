package com.fenmevo.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VJTVActivityTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareActionUnbindable("com.fonsview.sitv.ISitvService");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void startWithStoredEpgOpensItWithMac() {
        Application app = RuntimeEnvironment.getApplication();
        new EPGBrowserInterface(app, null, null).setEPGInfo("home", base + "/first", base + "/second");

        VJTVActivity activity = Robolectric.buildActivity(VJTVActivity.class).setup().get();

        WebView web = activity.findViewById(R.id.webCtrl);
        String mac = new EPGBrowserInterface(app, null, null).getMac();
        assertEquals(base + "/first?mac=" + mac, shadowOf(web).getLastLoadedUrl());
    }
}
