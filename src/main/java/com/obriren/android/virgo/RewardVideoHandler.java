/*
 * Loads and plays a reward video through the SDK for the Unity activity. Its load, show, reward,
 * close and error callbacks are relayed to a same-named RewardVideoHandler in another package,
 * fetched with GetInstance on each call. The constructor stores itself in myRVH for the static
 * IsRewardVideoLoaded. ShowRewardVideo and isCanShow apply the same test: not yet shown, and a
 * validity result of VALID or NONE_CACHE.
 */
package com.obriren.android.virgo;

import android.app.Activity;
import android.util.Log;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

public class RewardVideoHandler implements RewardVideoADListener {

    private static final String logTag = "fenleren.unityplugin";
    public static RewardVideoHandler myRVH;
    private boolean loadAdCalled = false;
    private boolean adLoaded = false;

    private Activity activity = UnityPlayerActivity.my;


    private RewardVideoAD rewardVideoAD;

    public RewardVideoHandler() {

        myRVH = this;
        // Created once; each LoadRewardVideo sends a new request through this same object.
        rewardVideoAD = new RewardVideoAD(activity, UnityPlayerActivity.GDTReward, this);

    }

    public void LoadRewardVideo() {
        Log.i(logTag, "尝试加载视频广告");
        loadAdCalled = true;
        adLoaded = false;
        rewardVideoAD.loadAD();
    }

    public void ShowRewardVideo() {
        Log.i(logTag, "尝试播放视频广告" + rewardVideoAD.hasShown() + "---" + rewardVideoAD.checkValidity());
        // An ad that has already been shown is skipped until hasShown reports false again.
        if (!rewardVideoAD.hasShown()) {
            switch (rewardVideoAD.checkValidity()) {
                case VALID:
                    Log.i(logTag, "视频广告开始播放");
                    // showAD is posted to the UI thread, so callers on other threads can use this,
                    // and it returns before playback starts.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rewardVideoAD.showAD();
                        }
                    });
                    break;
                // NONE_CACHE takes the same path as VALID; any other validity result makes the
                // call do nothing.
                case NONE_CACHE:
                    Log.i(logTag, "视频广告开始播放2");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rewardVideoAD.showAD();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    public boolean isCanShow() {
        boolean isCanShow = false;
        if (!rewardVideoAD.hasShown()) {
            switch (rewardVideoAD.checkValidity()) {
                case VALID:
                    isCanShow = true;
                    break;
                // Falls through into default, which only breaks, so both cases yield true,
                // matching ShowRewardVideo's two playable cases.
                case NONE_CACHE:
                    isCanShow = true;
                default:
                    break;
            }
        }

        return isCanShow;
    }

    public static boolean IsRewardVideoLoaded() {
        // myRVH is set only in the constructor, so this throws NullPointerException until a
        // handler has been constructed.
        return myRVH.isCanShow();
    }

    @Override
    public void onADLoad() {
        Log.i(logTag, "视频广告已加载");
        adLoaded = true;

        // Forwarded on every load, so the other class learns of new ads only through this
        // callback.
        com.fenleren.unityplugin.GDTAdWarpper.RewardVideoHandler.GetInstance().onADLoad();
    }

    @Override
    public void onVideoCached() {
        Log.i(logTag, "视频广告已缓存");
    }

    @Override
    public void onADShow() {
        Log.i(logTag, "视频广告展示");
        com.fenleren.unityplugin.GDTAdWarpper.RewardVideoHandler.GetInstance().onADShow();
    }

    @Override
    public void onADExpose() {
        Log.i(logTag, "视频广告过期");
        adLoaded = false;
    }

    @Override
    public void onReward() {
        Log.i(logTag, "视频广告进行奖励");
        com.fenleren.unityplugin.GDTAdWarpper.RewardVideoHandler.GetInstance().onReward();
    }

    @Override
    public void onADClick() {
        Log.i(logTag, "视频广告被点击");
    }

    @Override
    public void onVideoComplete() {
        Log.i(logTag, "视频广告已完成");

    }

    @Override
    public void onADClose() {
        Log.i(logTag, "视频广告被关闭");
        // Both flags are reset on close, so the next cycle must start again with LoadRewardVideo.
        loadAdCalled = false;
        adLoaded = false;

        com.fenleren.unityplugin.GDTAdWarpper.RewardVideoHandler.GetInstance().onADClose();
    }

    @Override
    public void onError(AdError adError) {
        Log.i(logTag, "视频广告展示出错" + adError.getErrorMsg());
        adLoaded = false;
        com.fenleren.unityplugin.GDTAdWarpper.RewardVideoHandler.GetInstance().onError(adError);
    }

    public void OnGetUid() {
        com.fenleren.unityplugin.GDTAdWarpper.RewardVideoHandler.GetInstance().OnGetUid();
    }
}
