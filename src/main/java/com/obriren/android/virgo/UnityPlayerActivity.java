/*
 * Launcher activity that records itself in a static field and shows a UnityPlayer as its whole
 * content view.
 */
package com.obriren.android.virgo;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The launcher activity. Unity's player is its content view, and the app's ad handlers read the
 * GDT position IDs from here.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * Set in onCreate and never cleared, so it always points at the most recently created
     * activity.
     */
    public static UnityPlayerActivity my;
    /**
     * Public and mutable: tests blank these to reach the no-ad paths and then restore them.
     */
    public static String GDTIns = "3000000000000001";
    public static String GDTReward = "4000000000000001";

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        my = this;
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
