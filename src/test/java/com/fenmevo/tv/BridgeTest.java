/*
 * Robolectric tests of the JavaScript bridges the main activity gives its page. The browser bridge
 * reports MAC and language, stores user, boot, network-test and EPG settings, and starts other
 * activities or exits the app. The VJDB bridge keeps key-value tables. The TestSupport rule gives
 * each test canned HTTP answers at its own urls and can start the activity on a stored EPG.
 */
package com.fenmevo.tv;

import static com.fenmevo.tv.TestSupport.assertExits;
import static com.fenmevo.tv.TestSupport.browser;
import static com.fenmevo.tv.TestSupport.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.fonsview.sitv.ISitvService;
import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.selsatix.vjmedia.js.EPGDBInterface;
import com.selsatix.vjmedia.util.SystemInfo;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final TestSupport http = new TestSupport();

    @Test
    public void boxServiceGivesMacWithoutColonsAndLanguage() {
        // Stub of the box service. Its language code 3 must reach the page as ja_JP, and its
        // colon-separated MAC must arrive without colons.
        ISitvService.Stub box = new ISitvService.Stub() {
            public String getBoxModel() {
                return "box";
            }

            public String getBoxMac() {
                return "00:1a:2b:3c:4d:5e";
            }

            public int getBoxLanague() {
                return 3;
            }
        };
        Intent bind = new Intent(TestSupport.SITV_ACTION).setPackage("com.fonsview.sitv");
        // Binding to the box action resolves to the stub, and onServiceConnected runs inside
        // bindService, so the box values exist before setup returns.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.fonsview.sitv", "Sitv"), box);
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        http.answer("/first", 200, "");
        // Stores /first as the first EPG address, so the activity loads the empty page served
        // there.
        http.storeEpg("/first", "/second");
        VJTVActivity activity = Robolectric.buildActivity(VJTVActivity.class).setup().get();

        assertEquals("001a2b3c4d5e", browser(activity).getMac());
        assertEquals("ja_JP", browser(activity).getLanguage());
        // The first EPG is loaded with the colon-free MAC appended as the mac query parameter.
        assertEquals(http.url("/first") + "?mac=001a2b3c4d5e", TestSupport.lastUrl(activity));
    }

    @Test
    public void browserBridgeStoresAndReachesTheWindow() {
        VJTVActivity activity = http.startWithEpg();
        EPGBrowserInterface browser = browser(activity);

        // Without a box service, the MAC comes from the Wi-Fi system info and the language from
        // the default locale.
        assertEquals(SystemInfo.getMacAddress(app), browser.getMac());
        assertEquals(Locale.getDefault().toString(), browser.getLanguage());
        browser.setUser("bob");
        browser.setAutoStartAtBoot(true);
        browser.setAutoTestNet(true);
        browser.setEPGInfo("work", "http://w1", "http://w2");
        // A new bridge with no window parts reads back every value set above, so the setters
        // persist beyond the bridge instance.
        EPGBrowserInterface stored = new EPGBrowserInterface(app, null, null);
        assertEquals("bob", stored.getUser());
        assertTrue(stored.isAutoStartAtBoot());
        assertTrue(stored.isAutoTestNet());
        assertEquals("work", stored.getEPGName());
        assertEquals("http://w1", stored.getFirstEPG());
        assertEquals("http://w2", stored.getSecondEPG());
        // setValue is static, so values are shared by every bridge. An unknown key reads as an
        // empty string, not null.
        EPGBrowserInterface.setValue("vod", "http://vod");
        assertEquals("http://vod", browser.getValue("vod"));
        assertEquals("", browser.getValue("none"));
        // Equals the SDK level Robolectric runs this test under.
        assertEquals(35, browser.getAndroidSDK());
        assertEquals("http://update.example/app/version.json", browser.getUpdateAddress());

        assertTrue(browser.callApk("com.other.app", "com.other.app.Main"));
        assertEquals(new ComponentName("com.other.app", "com.other.app.Main"), shadowOf(activity).getNextStartedActivity().getComponent());
        browser.showSettings();
        // showSettings takes effect on the main looper, so the looper is idled before the started
        // activity is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        browser.exitApp();
        // exitApp also acts through the looper, so assertExits is given the idle step to run.
        assertExits(ShadowLooper::idleMainLooper);
    }

    @Test
    public void dbBridgeKeepsKeyValueTables() {
        VJTVActivity activity = http.startWithEpg();
        // The db bridge is reached under the name it is registered with in the WebView.
        EPGDBInterface db = (EPGDBInterface) shadowOf(web(activity)).getJavascriptInterface("VJDB");

        assertTrue(db.saveItem("t1", "a", "1"));
        db.saveItem("t1", "b", "2");
        // Saving an existing key again overwrites it, so t1 still counts 2, and tables with equal
        // keys stay apart.
        db.saveItem("t1", "a", "3");
        db.saveItem("t2", "a", "x");
        assertEquals(2, db.getCount("t1"));
        assertEquals(1, db.getCount("t2"));
        assertEquals("3", db.getItemByKey("t1", "a"));
        assertEquals("x", db.getItemByKey("t2", "a"));
        assertEquals("", db.getItemByKey("t1", "c"));
        // Key a, rewritten last, now reads at index 1, after b, not at index 0 where it was first
        // saved.
        assertEquals("2", db.getItem("t1", 0));
        assertEquals("3", db.getItem("t1", 1));
        assertTrue(db.isExist("t1", "b"));
        assertFalse(db.isExist("t2", "b"));
    }
}
