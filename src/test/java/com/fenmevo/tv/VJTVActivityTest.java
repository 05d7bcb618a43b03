/*
 * Drives the main window under Robolectric, with its EPG addresses aimed at the loopback server.
 * It checks what the WebView loads and how keys, dialogs and full-screen video reach the page.
 * Most tests start through startWithEpg, which stores /first and /second and answers /first, then
 * read the last loaded URL from the WebView's shadow. Network loss, failing addresses and an empty
 * store are set up before startMain, so the activity meets them at start. The page's VJBrowser and
 * VJPlayer objects are taken from the WebView and called directly.
 */
package com.fenmevo.tv;

import static com.fenmevo.tv.TestSupport.assertExits;
import static com.fenmevo.tv.TestSupport.browser;
import static com.fenmevo.tv.TestSupport.lastUrl;
import static com.fenmevo.tv.TestSupport.player;
import static com.fenmevo.tv.TestSupport.startMain;
import static com.fenmevo.tv.TestSupport.waitFor;
import static com.fenmevo.tv.TestSupport.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.selsatix.settings.ServerInfoReq;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VJTVActivityTest {
    /**
     * The asset page the activity loads when no EPG address can be used.
     */
    static final String NOT_FOUND = "file:///android_asset/notfound.png";

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestSupport http = new TestSupport();

    /**
     * The activity opens an EPG address with the device's mac added as a query parameter, read
     * back here through the page-facing object.
     */
    private String firstWithMac(VJTVActivity activity) {
        return http.url("/first") + "?mac=" + browser(activity).getMac();
    }

    @Test
    public void startWithStoredEpgOpensItWithMac() {
        VJTVActivity activity = http.startWithEpg();
        assertEquals(firstWithMac(activity), lastUrl(activity));
    }

    @Test
    public void startWithNothingStoredShowsNotFoundThenOpensFirstServerOfTheList() throws Exception {
        VJTVActivity activity = startMain(null);
        // The fixed server-list address answers nothing here.
        waitFor(() -> NOT_FOUND.equals(lastUrl(activity)));

        // A server list with two entries. Only "home" points at this server, and its first-epg and
        // reserve-epg become the first and second EPG.
        http.answer("/first", 200, "").answer("/list", 200, "<list>"
                + "<epg-addr name=\"home\"><first-epg domain=\"" + http.url("/first") + "\"/>"
                + "<reserve-epg domain=\"" + http.url("/second") + "\"/></epg-addr>"
                + "<epg-addr name=\"other\"><first-epg domain=\"http://other\"/><reserve-epg domain=\"http://other2\"/></epg-addr>"
                + "</list>");
        // Requests this local list, with the activity as the receiver of the result.
        new ServerInfoReq(http.url("/list"), activity).startReq();
        waitFor(() -> lastUrl(activity).startsWith(http.url("/first")));

        assertEquals(firstWithMac(activity), lastUrl(activity));
        // The stored name and second address come from the first entry, not from "other".
        assertEquals("home", browser(activity).getEPGName());
        assertEquals(http.url("/second"), browser(activity).getSecondEPG());
    }

    @Test
    public void firstEpgUnreachableThreeTimesOpensSecond() throws Exception {
        // /first fails every time, so the activity tries it three times and then opens /second.
        http.answer("/first", 404, "").answer("/second", 200, "");
        http.storeEpg("/first", "/second");
        VJTVActivity activity = startMain(null);
        waitFor(() -> lastUrl(activity).startsWith(http.url("/second")));
        assertEquals(http.url("/second") + "?mac=" + browser(activity).getMac(), lastUrl(activity));
        // Exactly three requests: no further try after the switch.
        assertEquals(3, http.hits("/first"));
    }

    @Test
    public void bothEpgsUnreachableOpensNotFoundPage() throws Exception {
        // Both addresses fail, so after three tries each the not-found page loads.
        http.answer("/first", 404, "").answer("/second", 404, "");
        http.storeEpg("/first", "/second");
        VJTVActivity activity = startMain(null);
        waitFor(() -> NOT_FOUND.equals(lastUrl(activity)));
        assertEquals(3, http.hits("/first"));
        assertEquals(3, http.hits("/second"));
    }

    @Test
    public void startWithoutNetworkTipsAfter90sAndLoadsOnConnectivityBroadcast() throws Exception {
        http.answer("/first", 200, "");
        http.storeEpg("/first", "/second");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The active network is saved, then cleared, so the activity starts offline and loads
        // nothing.
        shadowOf(cm).setActiveNetworkInfo(null);

        VJTVActivity activity = startMain(null);
        assertNull(lastUrl(activity));
        // Moves the looper's clock on 90 s without real waiting; that is when the network tip
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.net_set_title), shadowOf(tip).getTitle());
        // The positive button opens the system wireless settings screen.
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Restoring the network alone loads nothing. The connectivity broadcast makes the activity
        // load the stored EPG, which happens later, hence waitFor.
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> lastUrl(activity) != null);
        assertEquals(firstWithMac(activity), lastUrl(activity));
    }

    @Test
    public void remoteKeysReachThePageAsJavaScriptKeyCodes() {
        VJTVActivity activity = http.startWithEpg();
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        KeyEvent five = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5);

        // While the page does not control keys, the client does not consume the key. It sends the
        // key into the page as a javascript: URL whose event carries keyCode 53.
        assertFalse(client.shouldOverrideKeyEvent(web(activity), five));
        assertTrue(lastUrl(activity).startsWith("javascript:") && lastUrl(activity).endsWith("keyCode = 53, evtObj )"));
        // Once the page takes key control, the client returns true, so the WebView does not handle
        // the key itself.
        browser(activity).setKeySelfControl(true);
        assertTrue(client.shouldOverrideKeyEvent(web(activity), five));

        // With back control given to the page, Back returns false, reaches the page as keyCode 8,
        // and the WebView never goes back.
        browser(activity).setBackSelfControl(true);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(lastUrl(activity).endsWith("keyCode = 8, evtObj )"));
        assertEquals(0, shadowOf(web(activity)).getGoBackInvocations());
    }

    @Test
    public void backGoesBackAndSecondBackWithinTwoSecondsAsksToExit() {
        VJTVActivity activity = http.startWithEpg();
        // Lets the first Back step back through the WebView's history instead of asking to exit.
        shadowOf(web(activity)).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExitDialog);

        // Pressed again at once, with no clock advanced, so the exit dialog opens even though
        // history could still go back.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitDialog && exit.isShowing());

        // OK on the exit dialog finishes the activity and calls System.exit(0), which assertExits
        // catches.
        assertExits(() -> exit.findViewById(R.id.btn_ok).performClick());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOpensSettingsButNotWhileAVideoIsOpen() {
        VJTVActivity activity = http.startWithEpg();
        KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        // Menu starts SettingsActivity through posted work, hence the idle before the started
        // activity is read.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        ShadowLooper.idleMainLooper();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once the page plays a video, Menu starts nothing.
        player(activity).play(http.url("/movie.mp4"));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageDialogsHandTheirAnswersBack() {
        VJTVActivity activity = http.startWithEpg();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();

        // The receiver is left empty; the test reads the result's own state after each dialog.
        JsResult alert = new JsResult(r -> { });
        chrome.onJsAlert(web(activity), "", "Hello", alert);
        assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The alert's result is already confirmed without any button being pressed.
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(r -> { });
        chrome.onJsConfirm(web(activity), "", "Sure?", confirm);
        // The negative button on the confirm dialog answers the page with false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(confirm.getResult());

        JsPromptResult prompt = new JsPromptResult(r -> { });
        chrome.onJsPrompt(web(activity), "", "Name?", "guest", prompt);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt dialog's view is an EditText filled with the page's default value.
        EditText edit = (EditText) shadowOf(dialog).getView();
        assertEquals("guest", edit.getText().toString());
        edit.setText("alice");
        // The positive button confirms the prompt with the edited text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prompt.getResult());
        assertEquals("alice", prompt.getStringResult());

        JsPromptResult back = new JsPromptResult(r -> { });
        chrome.onJsPrompt(web(activity), "", "Name?", "guest", back);
        // Back on the prompt cancels it, so the page still gets an answer.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue("Back answers the page's prompt", shadowOf(back).wasCancelled());
    }

    @Test
    public void pageFullScreenVideoShowsOverTheContentAndHides() {
        VJTVActivity activity = http.startWithEpg();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};

        // The callback sets hidden[0], so the test can see when the activity calls it.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        View content = activity.findViewById(android.R.id.content);
        // The activity's own content is made invisible while the page's video view is shown.
        assertEquals(View.INVISIBLE, content.getVisibility());
        assertTrue(video.isShown());

        // Hiding removes the video view, makes the content visible again and calls the callback.
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertNull(video.getParent());
        assertTrue(hidden[0]);
    }
}
