/*
 * Robolectric tests of the settings screens. SettingsActivity's server and user buttons ask for a
 * password in a CustomDialog, and the autostart button flips a stored flag. ItemDetailActivity
 * shows item 1 (server), 2 (user), 3 (version) or 6 (server list) from its item_id extra. The
 * server pages fetch an XML list over HTTP, step through it, and save the chosen entry into the
 * values the browser bridge stores. Those values are set and checked through a bridge made without
 * window parts.
 */
package com.fenmevo.tv;

import static com.fenmevo.tv.TestSupport.browser;
import static com.fenmevo.tv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatix.settings.CustomDialog;
import com.selsatix.settings.ServerFragment;
import com.selsatix.settings.ServerInfoReq;
import com.selsatix.settings.dummy.ServerList;
import com.selsatix.vjmedia.VJMediaActivity;
import com.selsatix.vjmedia.js.EPGBrowserInterface;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This bridge shares stored values with the app, so tests arrange state and read results
     * through it.
     */
    private final EPGBrowserInterface stored = new EPGBrowserInterface(app, null, null);

    @Rule
    public final TestSupport http = new TestSupport();

    private static final String LIST = "<list>"
            + "<epg-addr name=\"a\"><first-epg domain=\"http://a1\"/><reserve-epg domain=\"http://a2\"/></epg-addr>"
            + "<epg-addr name=\"b\"><first-epg domain=\"http://b1\"/><reserve-epg domain=\"http://b2\"/></epg-addr></list>";

    /** Types the text into the CustomDialog that the view's click opens, and presses OK. */
    private static void enter(Activity activity, int button, String text) {
        activity.findViewById(button).performClick();
        // Assumes the click opened a CustomDialog; the cast fails otherwise.
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(text);
        dialog.findViewById(R.id.btn_ok).performClick();
        // Results of OK appear through the main looper, so it is idled before they are read.
        ShadowLooper.idleMainLooper();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ItemDetailActivity detail(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("item_id", id);
        return Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
    }

    private static String info(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textInfo1)).getText() + "|"
                + ((TextView) activity.findViewById(R.id.textInfo2)).getText();
    }

    @Test
    public void serverButtonAsksPasswordBeforeServerDetail() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String error = app.getString(R.string.server_pwd_error);
        // An empty password and a wrong one both show the error and start nothing.
        for (String wrong : new String[] {"", "123"}) {
            enter(settings, R.id.buttonServer, wrong);
            assertEquals(error, latestMessage());
            assertNull(shadowOf(settings).getNextStartedActivity());
        }
        // The accepted password opens the server detail, item_id "1".
        enter(settings, R.id.buttonServer, "010305");
        Intent detail = shadowOf(settings).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("item_id"));
    }

    @Test
    public void userButtonWithPasswordClearsUserAndSessionCookies() {
        stored.setUser("bob");
        CookieManager.getInstance().setCookie("http://portal.test", "session=1");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // A wrong password leaves the stored user as it was.
        enter(settings, R.id.buttonUser, "999");
        assertEquals(app.getString(R.string.server_pwd_error), latestMessage());
        assertEquals("bob", stored.getUser());

        enter(settings, R.id.buttonUser, "010305");
        assertEquals(app.getString(R.string.user_clear_done), latestMessage());
        assertEquals("", stored.getUser());
        // The accepted password also removes session cookies, so the site's cookie reads null.
        assertNull(CookieManager.getInstance().getCookie("http://portal.test"));
    }

    @Test
    public void versionDetailShowsMacVersionAndBuildDate() {
        VJTVActivity main = http.startWithEpg();
        ItemDetailActivity version = detail("3");
        String text = ((TextView) version.findViewById(R.id.version_mac)).getText().toString();
        // Dots in the MAC are escaped so they match literally. The build date must have the form
        // yyyy-MM-dd HH:mm:ss.
        assertTrue(text, text.matches("MAC: " + browser(main).getMac().replace(".", "\\.")
                + "\n\nVersion: 1\\.0\n\nBuild date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void autostartButtonFlipsTheFlagAndNamesTheNextAction() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button autostart = settings.findViewById(R.id.buttonAutostart);
        // The label names the next action: enable while the flag is off, and disable once it is
        // on.
        assertEquals(app.getString(R.string.settings_autostart_enable), autostart.getText().toString());
        autostart.performClick();
        assertTrue(stored.isAutoStartAtBoot());
        assertEquals(app.getString(R.string.settings_autostart_disable), autostart.getText().toString());

        // A new activity reads the stored flag, so the disable label survives a restart.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(app.getString(R.string.settings_autostart_disable),
                ((Button) settings.findViewById(R.id.buttonAutostart)).getText().toString());
    }

    @Test
    public void serverDetailShowsStoredServer() {
        stored.setEPGInfo("home", "http://h1", "http://h2");
        // The detail shows only the name and the first EPG, not the reserve address.
        assertEquals("Name: home|First EPG: http://h1", info(detail("1")));
    }

    @Test
    public void serverDetailWithNoneStoredAsksTheListOrTips() throws Exception {
        ItemDetailActivity activity = detail("1");
        // The fixed list address answers nothing here.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.server_not_found), latestMessage());

        http.answer("/list", 200, LIST);
        ServerFragment fragment = (ServerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_detail_container);
        // A request against a served list fills the page and stores its first entry, a.
        new ServerInfoReq(http.url("/list"), fragment).startReq();
        waitFor(() -> info(activity).startsWith("Name: a"));
        assertEquals("a", stored.getEPGName());

        stored.setEPGInfo("", "", "");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // With no active network the page shows net_invalid, and the list is not fetched.
        shadowOf(cm).setActiveNetworkInfo(null);
        detail("1");
        assertEquals(app.getString(R.string.net_invalid), latestMessage());
    }

    @Test
    public void serverSettingsOpensListToBrowseSaveAndShowInDetail() throws Exception {
        stored.setEPGInfo("home", "http://h1", "http://h2");
        http.answer("/list", 200, LIST);
        ItemDetailActivity activity = detail("1");
        enter(activity, R.id.buttonSettings, "");
        // An empty address is reported in the alert's title, not its message.
        assertEquals(app.getString(R.string.server_url_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        enter(activity, R.id.buttonSettings, http.url("/list"));
        waitFor(() -> info(activity).startsWith("Name: a"));
        // Previous on the first entry stays on a.
        activity.findViewById(R.id.buttonPrevious).performClick();
        assertEquals("Name: a|First EPG: http://a1", info(activity));
        activity.findViewById(R.id.buttonNext).performClick();
        assertEquals("Name: b|First EPG: http://b1", info(activity));
        // Next past the last entry keeps b; previous then gives a and next gives b, so b is saved.
        activity.findViewById(R.id.buttonNext).performClick();
        activity.findViewById(R.id.buttonPrevious).performClick();
        activity.findViewById(R.id.buttonNext).performClick();
        activity.findViewById(R.id.buttonSave).performClick();
        assertEquals("b", stored.getEPGName());
        assertEquals(app.getString(R.string.server_modify_ok), latestMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // Going back returns to the server detail, which now shows the saved b.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Name: b|First EPG: http://b1", info(activity));
    }

    @Test
    public void serverListOpenedDirectlySavesAndTipsWhenNothingAnswers() throws Exception {
        http.answer("/list", 200, LIST);
        // Item 6 with the open_url extra fetches the list from that address as soon as it opens.
        ItemDetailActivity activity = Robolectric.buildActivity(ItemDetailActivity.class, new Intent(app, ItemDetailActivity.class)
                .putExtra("item_id", "6").putExtra(app.getString(R.string.open_url), http.url("/list"))).setup().get();
        waitFor(() -> info(activity).startsWith("Name: a"));
        activity.findViewById(R.id.buttonSave).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("a", stored.getEPGName());

        String dead;
        // The port is free when bound and closed after the block, so the request finds nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + socket.getLocalPort() + "/list";
        }
        Robolectric.buildActivity(ItemDetailActivity.class, new Intent(app, ItemDetailActivity.class)
                .putExtra("item_id", "6").putExtra(app.getString(R.string.open_url), dead)).setup();
        waitFor(() -> app.getString(R.string.server_not_found).equals(latestMessage()));
        press(DialogInterface.BUTTON_POSITIVE);
        // A failed fetch leaves the stored server as it was.
        assertEquals("a", stored.getEPGName());

        ActivityController<ItemDetailActivity> left = Robolectric.buildActivity(ItemDetailActivity.class, new Intent(app, ItemDetailActivity.class)
                .putExtra("item_id", "6").putExtra(app.getString(R.string.open_url), "")).setup();
        ServerListFragment fragment = (ServerListFragment) left.get().getSupportFragmentManager().findFragmentById(R.id.settings_detail_container);
        // The page is destroyed before the replies are delivered, so neither reply may open a
        // dialog.
        left.destroy();
        Dialog shown = ShadowDialog.getLatestDialog();
        fragment.ServerReqSucceed(new ServerList(new ByteArrayInputStream(LIST.getBytes(StandardCharsets.UTF_8))));
        fragment.ServerReqFailed();
        ShadowLooper.idleMainLooper();
        assertSame("replies after the user left show nothing", shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void userDetailClearsOnlyOnYes() {
        stored.setUser("bob");
        ItemDetailActivity activity = detail("2");
        // Clearing asks first. No keeps the user, and Yes clears it and reports the result.
        activity.findViewById(R.id.buttonClear).performClick();
        assertEquals(app.getString(R.string.user_to_clear), latestMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("bob", stored.getUser());

        activity.findViewById(R.id.buttonClear).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", stored.getUser());
        assertEquals(app.getString(R.string.user_clear_done), latestMessage());
    }

    @Test
    public void mediaActivityOpensWithItsSettingsMenu() {
        VJMediaActivity activity = Robolectric.buildActivity(VJMediaActivity.class).setup().get();
        Menu menu = new RoboMenu(activity);
        // The options menu must be created, with the settings item titled from its string
        // resource.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(app.getString(R.string.menu_settings), menu.findItem(R.id.menu_settings).getTitle().toString());
    }
}
