/*
 * Stand-in for the GDT ad SDK's interstitial (the ad service is not served here). A load with a
 * position ID delivers an ad made on this machine, and a show opens and closes it at once;
 * callbacks come on the main looper, as the SDK's do.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private boolean loaded = false;
    private boolean shown = false;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(posId)) {
                    loaded = false;
                    listener.onNoAD(new AdError(5004, "no position ID"));
                    return;
                }
                loaded = true;
                shown = false;
                listener.onADReceive();
            }
        });
    }

    public boolean isValid() {
        return loaded && !shown;
    }

    /**
     * The activity is ignored in this stub, while the SDK shows the interstitial over it;
     * onADClicked, onVideoCached and onADLeftApplication are never called here.
     */
    public void show(Activity activity) {
        shown = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onADOpened();
                listener.onADExposure();
                listener.onADClosed();
            }
        });
    }
}
