/*
 * Checks the plugin's behaviour through Robolectric, using only what is visible from outside:
 * views, VideoView shadow state and the calls the UnityPlayer class logs under "Unity". Each test
 * rebinds a fresh plugin to a new activity, sets positions or controls, then calls playVideo.
 * Where a test needs a loaded clip, prepare feeds a prepared MediaPlayer to the view's listener,
 * as a device would after loading. Tests that depend on the background polling thread wait for its
 * NATIVE log lines through poll. The thread is then interrupted after each test. Tests that end
 * playback check teardown with assertTornDown.
 */
package com.dalveria.androidvideopluginprosps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPluginActivityTest {

    /**
     * These are the exact lines UnitySendMessage logs for object "Game" (set in setup), method
     * VideoDonePlaying and message Skip or Done.
     */
    private static final String SKIP = "UnitySendMessage Game VideoDonePlaying Skip";
    private static final String DONE = "UnitySendMessage Game VideoDonePlaying Done";

    private Activity activity;
    private UnityPlayer player;
    private VideoPluginActivity plugin;

    /** Joins the plugin as a Unity game does. */
    @Before
    public void bindPluginToGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new UnityPlayer(activity);
        activity.setContentView(player);
        UnityPlayer.currentActivity = activity;
        // Clears the static instance so that startPosition, controls or a thread set by an earlier
        // test can't leak into this one.
        VideoPluginActivity.instance = null;
        plugin = VideoPluginActivity.getInstance();
        plugin.setObjectName("Game");
        plugin.maintainUnityPlayerState(player);
    }

    @After
    public void stopPolling() {
        // The thread is null when a test never reached playback, so it is checked first.
        if (plugin.thread != null) {
            plugin.thread.interrupt();
        }
    }

    /** What the game received, in order, as the Unity stand-in logged it. */
    private List<String> unity() {
        List<String> calls = new ArrayList<>();
        // ShadowLog captures every Log call, so this gives the game's received calls in the order
        // they were made.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private int id(String name, String type) {
        // Returns 0 when no resource of that name and type exists, which the assertNotEquals
        // checks rely on.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    /** Plays the device's part: the clip is prepared with the given duration. */
    private MediaPlayer prepare(int duration) throws Exception {
        Uri uri = Uri.parse(shadowOf(plugin.vv).getVideoURIString());
        // Without registered media info for this exact URI, ShadowMediaPlayer refuses to prepare
        // it. The duration given here is the clip length in milliseconds that the seek bar is
        // sized from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(activity, uri);
        mp.prepare();
        // Calls the VideoView's own prepared listener directly, as the device would once loading
        // finishes.
        shadowOf(plugin.vv).getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    /** Waits for two ticks of the polling thread, then runs the checks it posted on the main thread. */
    private void poll() throws InterruptedException {
        int logged = ShadowLog.getLogsForTag("NATIVE").size();
        // Waits at most 250 × 20 ms = 5 s for two new NATIVE lines. Two are awaited so that at
        // least one whole tick runs after the test's last change.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("NATIVE").size() < logged + 2; i++) {
            Thread.sleep(20);
        }
        // The thread posts its work to the main looper, which Robolectric runs only when idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertTornDown() throws InterruptedException {
        // Waits up to one second for the polling thread to end.
        plugin.thread.join(1000);
        assertFalse(plugin.thread.isAlive());
        for (View view : Arrays.asList(plugin.vv, plugin.skipbtn, plugin.stopbtn, plugin.playbtn, plugin.pausebtn,
                plugin.sk)) {
            // Null is accepted for controls that were never added.
            assertTrue(view == null || view.getVisibility() == View.GONE);
        }
        // The Unity view must be shown again once the plugin hands control back.
        assertEquals(View.VISIBLE, player.getVisibility());
    }

    /**
     * Positions are zero because these tests only need the controls to exist.
     */
    private void addControls() {
        plugin.addSkipButton(0, 0);
        plugin.addPlayPauseButton(0, 0);
        plugin.addStopButton(0, 0);
        plugin.addSeekingBar(0, 0, 100, 10);
    }

    @Test
    public void playVideoShowsTheClipOverTheHiddenPausedUnityView() {
        // The VideoView shadow applies a seekTo even before preparation, so the start position
        // shows up in getCurrentPosition.
        plugin.startPosition = 4000;
        plugin.playVideo("sample");

        assertEquals("android.resource://com.dalveria.androidvideopluginprosps/" + id("sample", "raw"),
                shadowOf(plugin.vv).getVideoURIString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The VideoView's parent layout must sit above the Unity view as the second child of the
        // content view.
        assertEquals(Arrays.asList(player, plugin.vv.getParent()),
                Arrays.asList(content.getChildAt(0), content.getChildAt(1)));
        assertEquals(View.INVISIBLE, player.getVisibility());
        // Only pause so far; resume comes at teardown.
        assertEquals(Collections.singletonList("pause"), unity());
        assertTrue(plugin.vv.isPlaying());
        assertEquals(4000, plugin.vv.getCurrentPosition());
    }

    @Test
    public void unknownVideoNameLeavesUnityAsItWas() {
        plugin.playVideo("missing");

        assertEquals("File Name Does not exist", ShadowLog.getLogsForTag("Error").get(0).msg);
        // Only the Unity view is left in the content view, so nothing was added.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertEquals(View.VISIBLE, player.getVisibility());
        assertTrue(unity().isEmpty());
    }

    @Test
    public void controlsAreBuiltAtTheNextPlayWithTheirDrawables() {
        plugin.addSkipButton(10, 20);
        plugin.addPlayPauseButton(30, 40);
        plugin.addStopButton(50, 60);
        plugin.addSeekingBar(70, 80, 300, 40);
        plugin.playVideo("sample");

        ViewGroup layout = (ViewGroup) plugin.vv.getParent();
        List<View> children = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            children.add(layout.getChildAt(i));
        }
        // The expected order is skip, stop, play, pause, even though play-pause was added before
        // stop. This means the plugin, not the call order, fixes the layering.
        assertEquals(Arrays.asList(plugin.vv, plugin.skipbtn, plugin.stopbtn, plugin.playbtn, plugin.pausebtn,
                plugin.sk), children);
        assertControl(plugin.skipbtn, "avp_skip_button", 10, 20);
        assertControl(plugin.playbtn, "avp_play_button", 30, 40);
        assertControl(plugin.pausebtn, "avp_pause_button", 30, 40);
        assertControl(plugin.stopbtn, "avp_stop_button", 50, 60);
        // While playing, only the pause button shows.
        assertEquals(View.GONE, plugin.playbtn.getVisibility());
        assertEquals(View.VISIBLE, plugin.pausebtn.getVisibility());
        RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams) plugin.sk.getLayoutParams();
        assertEquals(Arrays.asList(70, 80, 300, 40), Arrays.asList(bar.leftMargin, bar.topMargin, bar.width, bar.height));
        assertEquals(View.VISIBLE, plugin.sk.getVisibility());
        for (String name : new String[] {"seekbar_track_settings", "seekbar_button_settings",
                "avp_seekbar_track_covered", "avp_seekbar_track_remaining"}) {
            // Each drawable the seek bar needs must exist as a resource, or getIdentifier gives 0.
            assertNotEquals(name, 0, id(name, "drawable"));
        }

        plugin.removeSkipButton();
        plugin.removePlayPauseButton();
        plugin.removeStopButton();
        plugin.removeSeekingBar();
        // After every remove call, this play must build no controls, leaving the VideoView alone
        // in its layout.
        plugin.playVideo("sample");

        assertEquals(1, ((ViewGroup) plugin.vv.getParent()).getChildCount());
    }

    private void assertControl(View button, String drawable, int left, int top) {
        assertNotEquals(0, id(drawable, "drawable"));
        // Proves the background was made from that drawable resource. A positive intrinsic width
        // proves it has a real size.
        assertEquals(id(drawable, "drawable"), shadowOf(button.getBackground()).getCreatedFromResId());
        assertTrue(button.getBackground().getIntrinsicWidth() > 0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        assertEquals(Arrays.asList(left, top), Arrays.asList(params.leftMargin, params.topMargin));
    }

    @Test
    public void skipButtonHandsControlBackToUnity() throws Exception {
        addControls();
        plugin.playVideo("sample");
        prepare(60000);
        // Skipping while paused must still tear down.
        plugin.pausebtn.performClick();

        plugin.skipbtn.performClick();

        assertTornDown();
        // resume must reach Unity before the Skip message.
        assertEquals(Arrays.asList("pause", "resume", SKIP), unity());
    }

    @Test
    public void pauseAndPlayButtonsDriveTheVideoAndShowOneAtATime() throws Exception {
        plugin.addPlayPauseButton(0, 0);
        plugin.playVideo("sample");
        prepare(60000);

        plugin.pausebtn.performClick();
        assertFalse(plugin.vv.isPlaying());
        assertEquals(View.GONE, plugin.pausebtn.getVisibility());
        assertEquals(View.VISIBLE, plugin.playbtn.getVisibility());

        // A second preparation must neither restart nor end the polling thread.
        prepare(60000); // back from the background, the view prepares the clip again
        assertTrue(plugin.thread.isAlive());

        plugin.playbtn.performClick();
        assertTrue(plugin.vv.isPlaying());
        assertEquals(View.VISIBLE, plugin.pausebtn.getVisibility());
        assertEquals(View.GONE, plugin.playbtn.getVisibility());
    }

    @Test
    public void stopRewindsAndPausesWithOrWithoutPlayPause() {
        plugin.addStopButton(0, 0);
        plugin.playVideo("sample");
        plugin.vv.seekTo(3000);
        // With only a stop button, stop rewinds to 0 and pauses.
        plugin.stopbtn.performClick();
        assertEquals(0, plugin.vv.getCurrentPosition());
        assertFalse(plugin.vv.isPlaying());

        plugin.addPlayPauseButton(0, 0);
        plugin.playVideo("sample");
        plugin.stopbtn.performClick();
        assertFalse(plugin.vv.isPlaying());
        // When play-pause also exists, stop switches it to show play.
        assertEquals(View.VISIBLE, plugin.playbtn.getVisibility());
        assertEquals(View.GONE, plugin.pausebtn.getVisibility());
    }

    @Test
    public void seekBarCountsFromStartPosition() throws Exception {
        plugin.startPosition = 10000;
        plugin.addSeekingBar(0, 0, 300, 40);
        plugin.playVideo("sample");
        plugin.vv.seekTo(0); // the seek before preparation did not take effect
        prepare(60000);
        // The maximum is duration minus start: 60000 − 10000 = 50000.
        assertEquals(50000, plugin.sk.getMax());
        assertEquals(10000, plugin.vv.getCurrentPosition());

        shadowOf(plugin.sk).getOnSeekBarChangeListener().onProgressChanged(plugin.sk, 2000, true);
        // User progress 2000 seeks to start + progress = 10000 + 2000.
        assertEquals(12000, plugin.vv.getCurrentPosition());

        plugin.vv.seekTo(15000);
        poll();
        // After polling, progress is position minus start: 15000 − 10000 = 5000.
        assertEquals(5000, plugin.sk.getProgress());
        // Ends playback so the polling thread stops.
        plugin.onBackPressed();
    }

    @Test
    public void completionWithoutEndPositionSendsDone() throws InterruptedException {
        plugin.playVideo("sample");

        // A null player is passed, so completion must not depend on its argument.
        shadowOf(plugin.vv).getOnCompletionListener().onCompletion(null);

        assertTornDown();
        assertEquals(Arrays.asList("pause", "resume", DONE), unity());
    }

    @Test
    public void eachRangedPlayStopsAtEndPositionAndSendsDoneOnce() throws Exception {
        plugin.startPosition = 10000;
        plugin.endPosition = 30000;
        for (int play = 1; play <= 2; play++) {
            plugin.playVideo("sample");
            MediaPlayer mp = prepare(60000);
            // The maximum spans the range: 30000 − 10000 = 20000.
            assertEquals(20000, plugin.sk.getMax());

            plugin.vv.seekTo(35000);
            poll();
            // Seeking past the end (35000) is pulled back to endPosition by the polling thread,
            // which pauses and tears down.
            assertEquals(30000, plugin.vv.getCurrentPosition());
            assertFalse(plugin.vv.isPlaying());
            assertTornDown();
            shadowOf(plugin.vv).getOnCompletionListener().onCompletion(mp);
            // The later completion must not add a second Done, so the count equals the number of
            // plays. The second pass checks that playing works again after teardown.
            assertEquals(play, Collections.frequency(unity(), DONE));
        }
    }

    @Test
    public void backActsAsSkip() throws InterruptedException {
        plugin.playVideo("sample");

        plugin.onBackPressed();

        assertTornDown();
        assertEquals(Arrays.asList("pause", "resume", SKIP), unity());
    }

    @Test
    public void appPauseMinimizesOnlyWhilePlaying() throws Exception {
        // Before any play, onPause must do nothing the game can see.
        plugin.onPause();
        addControls();
        plugin.playVideo("sample");
        prepare(60000);
        plugin.pausebtn.performClick();
        plugin.onPause();
        // Pausing the app while the video is paused by the button sends nothing.
        assertEquals(Collections.singletonList("pause"), unity());

        plugin.vv.start();
        plugin.onPause();

        assertTornDown();
        // While playing, onPause sends Minimize before resume and tears down.
        assertEquals(Arrays.asList("pause", "UnitySendMessage Game VideoDonePlaying Minimize", "resume"), unity());
    }
}
