// Plain stand-in for the Unity engine's player (not served): logs, under the tag "Unity",
// each message the game would receive and each configuration change handed to it.
package com.unity3d.player;

import android.content.res.Configuration;
import android.util.Log;

public class UnityPlayer {
    private static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.d(TAG, gameObject + "." + method + "(" + arg + ")");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.d(TAG, "configurationChanged " + newConfig.orientation);
    }
}
