/*
 * Wraps one SDK unified interstitial ad for the activity held in UnityPlayerActivity.my and shows
 * it as soon as it arrives. isReady records whether a received ad is pending. Load either shows an
 * ad that is still valid or requests a new one. The SDK then calls onADReceive, which shows it.
 */
package com.obriren.android.virgo;

import android.app.Activity;
import android.util.Log;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

public class InterstitialHandler implements UnifiedInterstitialADListener {

    private final String logTag = "Unity_fenleren";
    /**
     * Read once when the object is constructed, so the handler must be created after
     * UnityPlayerActivity has set this field.
     */
    private final Activity activity = UnityPlayerActivity.my;

    private boolean isReady = false;

    private UnifiedInterstitialAD interstitialAD;

    public boolean IsReady(){
        return  isReady;
    }

    public InterstitialHandler() {
        interstitialAD = new UnifiedInterstitialAD(activity, UnityPlayerActivity.GDTIns, this);
    }

    public void Load() {
        // A still-valid ad is shown instead of being fetched again, so a second Load call displays
        // the current ad.
        if (interstitialAD.isValid()) {
            interstitialAD.show(activity);
        } else {
            interstitialAD.loadAD();
        }

    }

    public void Show() {
        if (interstitialAD.isValid()) {
            interstitialAD.show(activity);
        }

    }

    @Override
    public void onADReceive() {
        isReady = true;

        Log.i(logTag, "插屏广告已接收");

        Show();
    }

    @Override
    public void onVideoCached() {

    }

    @Override
    public void onNoAD(AdError adError) {
        isReady = false;
        Log.i(logTag, "无插屏广告");
    }

    @Override
    public void onADOpened() {

    }

    @Override
    public void onADExposure() {

    }

    @Override
    public void onADClicked() {

    }

    @Override
    public void onADLeftApplication() {

    }

    @Override
    public void onADClosed() {
        // Also cleared by onNoAD, so IsReady is true only between a receive and the next close or
        // no-fill.
        isReady = false;
        Log.i(logTag, "插屏广告被关闭");
    }
}
