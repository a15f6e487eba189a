/*
 * Runs a sample session under Robolectric, with no assertions. It builds an activity whose content
 * is a UnityPlayer and makes it the current activity. It then configures the plugin singleton as
 * the game's C# would: the receiving object name, the Unity view to hide, the controls and the
 * clip. Finally it forwards a back press.
 */
package com.dalveria.androidvideopluginprosps;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example, not a test: does the Unity game's part, on the stand-in UnityPlayer under Robolectric,
 * and lets the plugin do the rest. Run it with: mvn test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void playTheSampleThenPressBack() {
        // Unity's activity, with its player view as the content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer unityPlayer = new UnityPlayer(activity);
        activity.setContentView(unityPlayer);
        // Set before getInstance, in the same order as the test class's setup.
        UnityPlayer.currentActivity = activity;

        // What the game's C# calls through AndroidJavaClass / AndroidJavaObject.
        VideoPluginActivity plugin = VideoPluginActivity.getInstance();
        plugin.setObjectName("VideoManager");
        plugin.maintainUnityPlayerState(unityPlayer);
        // The numbers are the left and top margins in pixels. Controls are added before playVideo
        // because the tests show they are only built at the next play.
        plugin.addSkipButton(20, 20);
        plugin.addPlayPauseButton(20, 100);
        plugin.addStopButton(160, 100);
        // Left margin, top margin, width and height of the seek bar, in that order.
        plugin.addSeekingBar(20, 180, 600, 40);
        plugin.playVideo("sample");

        // Unity's activity forwards the back key to the plugin.
        plugin.onBackPressed();
    }
}
