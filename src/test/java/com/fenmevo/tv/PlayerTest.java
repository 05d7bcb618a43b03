/*
 * Robolectric tests of the video player and its controller. A media address in the start intent
 * plays full screen with a timed controller popup. The page drives the player through its bridge
 * and hears its events as script ending in a key code. vjms addresses play as HTTP addresses, and
 * one with a range plays back in files chosen by the seek position. move and setFullScreen place
 * the surface. ShadowMediaPlayer gives every address the duration set by media, and waitFor polls
 * for state reached by real-time timers.
 */
package com.fenmevo.tv;

import static com.fenmevo.tv.TestSupport.createSurface;
import static com.fenmevo.tv.TestSupport.lastUrl;
import static com.fenmevo.tv.TestSupport.player;
import static com.fenmevo.tv.TestSupport.startMain;
import static com.fenmevo.tv.TestSupport.waitFor;
import static com.fenmevo.tv.TestSupport.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsatix.vjmedia.js.EPGPlayerInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestSupport http = new TestSupport();

    /** The host's player plays every address as media of this length. */
    private static void media(int duration) {
        // The provider is static, so it holds for every player made later in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private VJTVActivity startPlayer(String url) throws Exception {
        VJTVActivity activity = startMain(new Intent(app, VJTVActivity.class).setData(Uri.parse(url)));
        createSurface(activity);
        // Returns only once the media plays, so callers can check the controller and position
        // straight away.
        waitFor(player(activity)::isPlaying);
        return activity;
    }

    /** Starts the main window on its EPG, with the video surface made, for the page to play on. */
    private VJTVActivity startForPage(int duration) {
        media(duration);
        VJTVActivity activity = http.startWithEpg();
        createSurface(activity);
        return activity;
    }

    private static boolean plays(EPGPlayerInterface player, String url) {
        // The shadow records a DataSource, not a string, so the url is converted before the two
        // are compared.
        return DataSource.toDataSource(url).equals(shadowOf(player.mLocalMediaPlayer).getDataSource());
    }

    private static void press(VJTVActivity activity, int key) {
        // Calls onKeyDown directly, skipping view dispatch, so only the activity's own key
        // handling is exercised.
        activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    /** Shows the controller with a remote key and waits for its time to match. */
    private PopupWindow controller(VJTVActivity activity, String time) throws Exception {
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView text = popup.getContentView().findViewById(R.id.time);
        // The time label is refreshed by a timer, so it is polled until it matches the regex.
        waitFor(() -> text.getText().toString().matches(time));
        return popup;
    }

    @Test
    public void mediaAddressPlaysFullScreenWithController() throws Exception {
        media(3725000);
        VJTVActivity activity = startPlayer("http://media.test/movie.mp4");
        EPGPlayerInterface player = player(activity);

        assertEquals(View.GONE, web(activity).getVisibility());
        assertTrue(plays(player, "http://media.test/movie.mp4"));
        assertTrue(player.isFullScreen());
        SurfaceView surface = activity.findViewById(R.id.videoCtrl);
        assertEquals(0, surface.getLeft());
        assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), surface.getRight());
        // 3725000 ms is 1 h 2 min 5 s, so an hour or more shows hours: 01:02:05 for the length,
        // and the position's last digit may vary.
        controller(activity, "00:00:0\\d/01:02:05");
        // Menu hides the controller and stops its timer, which would outlive the test.
        press(activity, KeyEvent.KEYCODE_MENU);
    }

    @Test
    public void controllerShowsMinutesUnderAnHourPausesAndHidesAfterFiveSeconds() throws Exception {
        media(30000);
        VJTVActivity activity = startPlayer("http://media.test/clip.mp4");
        // At 30000 ms, under an hour, the label drops hours and shows 00:30.
        PopupWindow popup = controller(activity, "00:0\\d/00:30");

        popup.getContentView().findViewById(R.id.play).performClick();
        assertTrue(player(activity).isPaused());
        long shown = System.currentTimeMillis();
        waitFor(() -> !popup.isShowing());
        // Hiding is timed in real time. At least 4000 ms must pass; the margin below five seconds
        // absorbs when the clock was read.
        assertTrue(System.currentTimeMillis() - shown >= 4000);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Pausing must not stop the controller from opening again.
        assertTrue("a paused video's controller opens again", popup.isShowing());
        press(activity, KeyEvent.KEYCODE_MENU);
        assertFalse(popup.isShowing());
    }

    @Test
    public void pagePlaysThroughTheBridgeAndHearsPlayerEvents() throws Exception {
        VJTVActivity activity = startForPage(60000);
        EPGPlayerInterface player = player(activity);

        player.play("http://media.test/a.mp4");
        // Events reach the page as its last loaded script, ending in the event code. Code 601
        // follows opening.
        waitFor(() -> lastUrl(activity).endsWith("keyCode = 601, evtObj )"));
        assertTrue(player.isOpened());
        player.pausePlay();
        assertTrue(player.isPaused());
        player.pausePlay();
        assertFalse(player.isPaused());
        player.seekTo(30000);
        ShadowLooper.idleMainLooper();
        // The seek lands within 1000 ms of 30000.
        assertEquals(30000, player.getCurrentPosition(), 1000);
        assertEquals(60000, player.getDuration());

        // The shadow fires the player's listeners directly. Buffering start becomes 701,
        // completion 603 and an error 610.
        shadowOf(player.mLocalMediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(lastUrl(activity).endsWith("keyCode = 701, evtObj )"));
        shadowOf(player.mLocalMediaPlayer).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertTrue(lastUrl(activity).endsWith("keyCode = 603, evtObj )"));
        shadowOf(player.mLocalMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(lastUrl(activity).endsWith("keyCode = 610, evtObj )"));

        player.stop();
        assertFalse(player.isOpened());
        assertFalse(player.isPlaying());
    }

    @Test
    public void vjmsLiveAddressPlaysWhatVJPlayerReports() throws Exception {
        VJTVActivity activity = startForPage(60000);
        EPGPlayerInterface player = player(activity);

        player.play("vjms://media.test/live/ch1");
        waitFor(() -> lastUrl(activity).endsWith("keyCode = 601, evtObj )"));
        // A vjms address plays as HTTP with the same host and path, and counts as live, not
        // playback.
        assertTrue(plays(player, "http://media.test/live/ch1"));
        assertTrue(player.isLiveStream());
        assertFalse(player.isPlayBackStream());
    }

    @Test
    public void playbackPositionFollowsTheFileOfASeek() throws Exception {
        VJTVActivity activity = startForPage(600000);
        EPGPlayerInterface player = player(activity);

        // The range 1000-4600 spans 3600 seconds, so the duration is 3600000 ms, and play starts
        // at file 0.ts with begin=1000.
        player.play("vjms://media.test/live/ch1|1000-4600");
        waitFor(player::isPlaying);
        assertTrue(player.isPlayBackStream());
        assertEquals(3600000, player.getDuration());
        assertTrue(plays(player, "http://media.test/0.ts?channel=/live/ch1&begin=1000"));

        // 1800000 ms is 1800 s into the range, so the player switches to 1800.ts, and the position
        // counts from that file's start, landing within 10 s of 1800000.
        player.seekTo(1800000);
        waitFor(() -> plays(player, "http://media.test/1800.ts?channel=/live/ch1&begin=1000") && player.isPlaying());
        int position = player.getCurrentPosition();
        assertTrue(position + " after the seek", position >= 1800000 && position < 1810000);
    }

    @Test
    public void videoRectangleFollowsMoveAndFullScreen() {
        VJTVActivity activity = http.startWithEpg();
        EPGPlayerInterface player = player(activity);
        SurfaceView surface = activity.findViewById(R.id.videoCtrl);

        // Arguments are x, y, width and height: the right edge is 100 + 640 = 740 and the bottom
        // is 50 + 360 = 410.
        player.move(100, 50, 640, 360);
        ShadowLooper.idleMainLooper();
        assertEquals(100, surface.getLeft());
        assertEquals(50, surface.getTop());
        assertEquals(740, surface.getRight());
        assertEquals(410, surface.getBottom());

        // Full screen resets the top to 0 and stretches the surface to the display width.
        player.setFullScreen(true);
        ShadowLooper.idleMainLooper();
        assertEquals(0, surface.getTop());
        assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), surface.getRight());
    }
}
