/*
 * Checks the update flow against the loopback server: a version file is fetched, and a newer entry
 * makes the main window start VersionUpdate, which downloads the package into its cache and opens
 * the installer. The main test uses reflection to put its own VersionDetection, aimed at the local
 * server and posting to the activity's private handler, into the activity. The result therefore
 * still travels through the activity. Other tests start VersionUpdate from a page download link
 * and feed VersionDetection version files that must, or must not, ask for an update.
 */
package com.fenmevo.tv;

import static com.fenmevo.tv.TestSupport.waitFor;
import static com.fenmevo.tv.TestSupport.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selsatix.vjmedia.update.VersionDetection;
import com.selsatix.vjmedia.update.VersionUpdate;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestSupport http = new TestSupport();

    /**
     * Builds a one-entry version list in which forceUpdate is always "1" and verName is the code
     * plus ".0". For example, version(2, "tv.apk") gives verName "2.0" and apkname "tv.apk".
     */
    private static String version(int code, String apk) {
        return "[{\"verCode\":\"" + code + "\",\"verName\":\"" + code + ".0\",\"apkname\":\"" + apk
                + "\",\"updateinfo\":\"Fixes\",\"forceUpdate\":\"1\"}]";
    }

    /** Waits for the installer that VersionUpdate opens and checks the file it downloaded. */
    private static void assertInstalls(VersionUpdate update, String name, String content) throws Exception {
        // The download runs off the main thread, so this waits in real time until the install
        // intent has been started.
        waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
        Intent install = shadowOf(update).getNextStartedActivity();
        File apk = new File(update.getCacheDir(), name);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        // The file's bytes must equal the server's body, which shows the whole download was
        // written under the name taken from the address.
        assertEquals(content, new String(Files.readAllBytes(apk.toPath())));
        assertTrue(update.isFinishing());
        // Gives the app time to set the file's permissions after starting the installer, before
        // they are read.
        Thread.sleep(500);
        assertFalse("no other app may rewrite the package",
                Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void newerVersionAsksThenUpdateDownloadsAndInstallsAndLaterCloses() throws Exception {
        http.answer("/app/version.json", 200, version(2, "tv.apk")).answer("/app/tv.apk", 200, "APK");
        VJTVActivity activity = http.startWithEpg();
        // The window's check with the server's address in place of its fixed one.
        Field handler = VJTVActivity.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        // Reusing the activity's own mHandler means the result message reaches the activity, which
        // then starts VersionUpdate.
        VersionDetection detection = new VersionDetection(activity.getBaseContext(), http.url("/app/version.json"),
                activity.getPackageName(), (Handler) handler.get(activity));
        Field check = VJTVActivity.class.getDeclaredField("mVersionUpdate");
        check.setAccessible(true);
        // The activity now holds this local detection in mVersionUpdate in place of its own.
        check.set(activity, detection);
        detection.checkUpdate();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // This ask intent is reused below to start three separate update windows.
        assertEquals(VersionUpdate.class.getName(), ask.getComponent().getClassName());
        VersionUpdate update = Robolectric.buildActivity(VersionUpdate.class, ask).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the verName "2.0" and the updateinfo "Fixes" on separate lines.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0\nFixes"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertInstalls(update, "tv.apk", "APK");

        // forceUpdate is "1", so even the negative button downloads and installs.
        VersionUpdate forced = Robolectric.buildActivity(VersionUpdate.class, ask).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertInstalls(forced, "tv.apk", "APK");

        // With the force extra set to false, the negative button only closes the window and starts
        // no installer.
        ask.putExtra(app.getString(R.string.update_force), false);
        VersionUpdate later = Robolectric.buildActivity(VersionUpdate.class, ask).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs posted work, so any finish or start the click queued has happened before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertTrue(later.isFinishing());
        assertNull(shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void pageDownloadLinkDownloadsAndInstalls() throws Exception {
        http.answer("/files/game.apk", 200, "GAME");
        VJTVActivity activity = http.startWithEpg();
        // Calls the WebView's download listener as a page link would, with the package MIME type.
        // The length 4 matches the body "GAME".
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(http.url("/files/game.apk"), "agent", "",
                "application/vnd.android.package-archive", 4);

        // The activity answers a package download by starting VersionUpdate for that address.
        Intent download = shadowOf(activity).getNextStartedActivity();
        VersionUpdate update = Robolectric.buildActivity(VersionUpdate.class, download).setup().get();
        assertInstalls(update, "game.apk", "GAME");

        // A 404 whose body "Not Found" is 9 bytes, the length handed to the listener below.
        http.answer("/files/gone.apk", 404, "Not Found");
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(http.url("/files/gone.apk"), "agent", "",
                "application/vnd.android.package-archive", 9);
        VersionUpdate missing = Robolectric.buildActivity(VersionUpdate.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The update window must end on its own, without opening the installer on the error body.
        waitFor(missing::isFinishing);
        assertNull("an error page is no package", shadowOf(missing).getNextStartedActivity());
    }

    @Test
    public void versionFileRules() throws Exception {
        // Three version files: an older code 1, an entry with no apkname, updateinfo or
        // forceUpdate, and one whose apkname is a full address.
        http.answer("/v/older.json", 200, version(1, "tv.apk"))
                .answer("/v/missing.json", 200, "[{\"verCode\":\"5\",\"verName\":\"5.0\"}]")
                .answer("/v/absolute.json", 200, version(3, "http://cdn.test/builds/tv-3.apk"));
        List<Message> asked = new ArrayList<>();
        // Collects the messages the detections post. Message.obtain copies each one, because the
        // looper recycles the original after handleMessage returns.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                asked.add(Message.obtain(msg));
            }
        };
        for (String path : new String[] {"/v/older.json", "/v/missing.json"}) {
            new VersionDetection(app, http.url(path), app.getPackageName(), handler).checkUpdate();
            // A hit only shows the file was fetched; parsing happens afterwards.
            waitFor(() -> http.hits(path) == 1);
        }
        // Real time for the detection threads to finish parsing, then the looper runs anything
        // they posted. An empty list therefore means nothing was sent.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue("an older or incomplete version asks nothing", asked.isEmpty());

        VersionDetection absolute = new VersionDetection(app, http.url("/v/absolute.json"), app.getPackageName(), handler);
        absolute.checkUpdate();
        waitFor(() -> !asked.isEmpty());
        // A newer version posts a message whose what is 1020.
        assertEquals(1020, asked.get(0).what);
        // An apkname with a scheme is used as the download address as it stands, and the file name
        // is its last path segment, "tv-3.apk".
        assertEquals("http://cdn.test/builds/tv-3.apk", absolute.getFilePath());
        assertEquals("tv-3.apk", absolute.getFileName());
        // forceUpdate "1" reads as a forced update.
        assertTrue(absolute.isForceUpdate());
        assertFalse(absolute.getTitle().isEmpty());
    }
}
