/*
 * Wraps one GDT rewarded video ad and reports its lifecycle to a RewardVideoAdapter. The
 * constructor makes sure the SDK is set up, reads the position ID from manifest meta-data and
 * creates the ad with this object as its listener. LoadRewardVideo and ShowRewardVideo use
 * loadAdCalled, hasShown and checkValidity to decide whether to play, keep or reload the ad. SDK
 * callbacks update adLoaded and forward events to the adapter.
 */
package com.fenleren.unityplugin.GDTAdWarpper;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;
import com.fenleren.unityplugin.RewardVideoAdapter;
import com.unity3d.player.UnityPlayer;

public class RewardVideoHandler implements RewardVideoADListener {
    private RewardVideoAD rewardVideoAD;
    /**
     * Set once a load has been requested and cleared on close, so the first load after a close
     * skips the validity check.
     */
    private boolean loadAdCalled = false;
    /**
     * True from onADLoad until an expose, close or error; IsRewardVideoLoaded returns it.
     */
    private boolean adLoaded = false;
    private static final String logTag = "fenleren.unityplugin";
    private Activity activity = UnityPlayer.currentActivity;
    private static volatile RewardVideoHandler handler;
    private RewardVideoAdapter adapter;
    public RewardVideoHandler(RewardVideoAdapter adapter) {
        this.adapter = adapter;
        // The SDK must be set up with the app ID before the ad object is created.
        SDKHandler.Init();
        String rewardVideoPosID = null;
        try {
            Log.i(logTag,"尝试初始化视频");
            ApplicationInfo ai =  activity.getApplication()
                    .getPackageManager()
                    .getApplicationInfo(activity.getApplication().getPackageName(),
                    PackageManager.GET_META_DATA);
            rewardVideoPosID =  ai.metaData.getString("GDT_AD_REWARD_VIDEO_POS_ID");
            // Drops the first three characters. A missing key, or a value shorter than three
            // characters, throws into the catch, leaving the ID null; the ad is still created with
            // that null ID.
            rewardVideoPosID = rewardVideoPosID.substring(3);
            Log.i(logTag,"GDT_AD_REWARD_VIDEO_POS_ID=" + rewardVideoPosID);
        } catch (Exception e) {
            if(e.getMessage() != null)
                Log.i(logTag,e.getMessage());
            e.printStackTrace();
        }
        rewardVideoAD = new RewardVideoAD(activity, rewardVideoPosID, this);
    }
    public void LoadRewardVideo(){
        Log.i(logTag,"尝试加载视频广告");
        if (!loadAdCalled) {
            loadAdCalled = true;
            adLoaded = false;
            rewardVideoAD.loadAD();
        } else {
            // On later calls the current ad is kept if it has not been shown and checks VALID or
            // NONE_CACHE. Any other state, including an ad already shown, triggers a new load.
            if (!rewardVideoAD.hasShown()) {
                switch (rewardVideoAD.checkValidity()) {
                    case VALID:
                    case NONE_CACHE:
                        return;
                }
            }
            loadAdCalled = true;
            adLoaded = false;
            rewardVideoAD.loadAD();
        }
    }
    public void ShowRewardVideo(){
        Log.i(logTag,"尝试播放视频广告");
        // An unshown VALID ad is played, and NONE_CACHE does nothing. Every other case falls
        // through to LoadRewardVideo, so no video plays on that call.
        if (!rewardVideoAD.hasShown()) {
            switch (rewardVideoAD.checkValidity()) {
                case VALID:
                    Log.i(logTag,"视频广告开始播放");
                    // The adapter is told the video opened before showAD runs on the UI thread.
                    adapter.OnVideoOpened();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rewardVideoAD.showAD();
                        }
                    });
                    return;
                case NONE_CACHE:
                    return;
            }
        }
        LoadRewardVideo();
    }
    public boolean IsRewardVideoLoaded(){
        return adLoaded;
    }
    @Override
    public void onADClick() {
        Log.i(logTag,"视频广告被点击");
    }

    @Override
    public void onADClose() {
        Log.i(logTag,"视频广告被关闭");
        adapter.OnVideoClosed();
        // Clearing loadAdCalled makes the next LoadRewardVideo request a fresh ad without checking
        // the old one.
        loadAdCalled = false;
        adLoaded = false;
    }

    @Override
    public void onADExpose() {
        Log.i(logTag,"视频广告过期");
        // adLoaded is cleared here, so IsRewardVideoLoaded reports false from this callback on.
        adLoaded = false;
    }

    @Override
    public void onADLoad() {
        Log.i(logTag,"视频广告已加载");
        adLoaded = true;
        adapter.OnVideoLoadSuccess();
    }

    @Override
    public void onVideoCached() {
        Log.i(logTag,"视频广告已缓存");
    }

    @Override
    public void onVideoComplete() {
        Log.i(logTag,"视频广告已完成");
    }

    @Override
    public void onADShow() {
        Log.i(logTag,"视频广告展示");
        adapter.OnVideoStarted();
    }

    @Override
    public void onError(AdError adError) {
        Log.i(logTag,"视频广告展示出错" + adError.getErrorMsg());
        // Every SDK error is reported to the adapter as a load failure, including errors raised
        // while showing.
        adapter.OnVideoLoadFailure();
        adLoaded = false;
    }

    @Override
    public void onReward() {
        Log.i(logTag,"视频广告进行奖励");
        adapter.OnVideoRewarded();
    }

    /**
     * Not an SDK callback; it only logs and forwards to the adapter.
     */
    public void OnGetUid() {
        Log.i(logTag,"获取用户ID");
        adapter.OnGetUid();
    }

    public static void Init(RewardVideoAdapter adapter) {
        // Only the first call creates the handler; later calls keep the original adapter.
        if (handler == null) {
            synchronized (RewardVideoAD.class) {
                handler = new RewardVideoHandler(adapter);
            }
        }
    }
    public static RewardVideoHandler GetInstance() {
        return handler;
    }
}
