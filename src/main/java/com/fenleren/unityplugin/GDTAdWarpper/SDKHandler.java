/*
 * Initializes the GDT SDK at most once per process, using the app ID from the manifest meta-data
 * key GDT_AD_APP_ID with its first three characters dropped.
 */
package com.fenleren.unityplugin.GDTAdWarpper;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.qq.e.comm.managers.GDTADManager;
import com.unity3d.player.UnityPlayer;

class SDKHandler {
    private static boolean inited = false;
    private static final String logTag = "fenleren.unityplugin";

    public static void Init() {
        // The check and the setup share one lock, so concurrent callers cannot set up the SDK
        // twice.
        synchronized (SDKHandler.class) {
            if (!inited) {
                try {
                    Activity activity = UnityPlayer.currentActivity;
                    ApplicationInfo ai = activity.getApplication().getPackageManager().getApplicationInfo(activity.getApplication().getPackageName(), PackageManager.GET_META_DATA);
                    String appID = ai.metaData.getString("GDT_AD_APP_ID");
                    appID = appID.substring(3);
                    Log.i(logTag, "GDT_AD_APP_ID =" + appID);
                    GDTADManager.getInstance().initWith(activity.getApplicationContext(), appID);
                    Log.i(logTag, "尝试初始化sdk");
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning before inited is set means a failed setup is tried again on the
                    // next Init call.
                    return;
                }
                inited = true;
            }
        }

    }
}
