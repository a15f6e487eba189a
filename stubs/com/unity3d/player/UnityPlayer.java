/*
 * Stand-in for the Unity engine's player view, so that the plugin builds and runs without Unity.
 * It rebuilds nothing of Unity: it is a plain FrameLayout that logs each call the plugin makes
 * under the tag "Unity", so that a run shows what the game would receive. The build keeps it out
 * of the plugin's jar, where Unity's own class takes its place.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
    }

    /**
     * Only logs here; Unity's own pause halts the engine, and UnitySendMessage calls the
     * GameObject's method.
     */
    public void pause() {
        Log.d("Unity", "pause");
    }

    public void resume() {
        Log.d("Unity", "resume");
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.d("Unity", "UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
