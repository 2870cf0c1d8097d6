/*
 * Exposes an init entry point that reads Unity's current activity.
 */
package jp.co.zenrerix.unityplugin.ads;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class ApplovinPlugin {

    public void init() {
        //Activityを取得
        Activity activity = UnityPlayer.currentActivity;
    }
}
