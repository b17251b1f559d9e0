// Plain stand-in for the Unity engine's UnityPlayerActivity (not served): creates the player.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's activity, no player view is shown.
        mUnityPlayer = new UnityPlayer();
    }
}
