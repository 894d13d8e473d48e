/*
 * Creates the engine's player in onCreate and makes it the whole content view, keeping it in a
 * field that subclasses can reach. Pause and resume reach the player after the framework's own
 * step. Destroy reaches it before super.onDestroy, so the player is torn down while the activity
 * still exists.
 */
package com.privozo.zombies;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Puts the engine's player view on screen and hands the activity's pause, resume and destroy on
 * to it.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.destroy();
        super.onDestroy();
    }
}
