package com.fenmevo.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.selsatix.vjmedia.js.EPGPlayerInterface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the main window in its host, Robolectric, and prints what it did. The host's part only:
 * the box service is left absent, the video surface is made, media plays as the host's player
 * would, and the looper runs for ten seconds.
 * mvn -q test -Dtest=AppStart [-Durl=media address]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Intent intent = new Intent(app, VJTVActivity.class);
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            intent.setData(Uri.parse(url));
        }
        VJTVActivity activity = TestSupport.startMain(intent);
        TestSupport.createSurface(activity);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("page: " + TestSupport.lastUrl(activity));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String title = dialog instanceof AlertDialog ? " " + shadowOf((AlertDialog) dialog).getTitle() : "";
            System.out.println("dialog: " + dialog.getClass().getSimpleName() + title + (dialog.isShowing() ? "" : " (closed)"));
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity: " + started);
        }
        EPGPlayerInterface player = TestSupport.player(activity);
        System.out.println("player: opened " + player.isOpened() + ", playing " + player.isPlaying()
                + ", position " + player.getCurrentPosition() + " of " + player.getDuration() + " ms");
    }
}
