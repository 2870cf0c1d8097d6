/*
 * Checks the app's own ad handlers: the interstitial, the reward video that reports through the
 * plug-in adapter, and the native banner. Every test launches the activity and installs a fresh
 * recorder as the adapter of the plug-in RewardVideoHandler, since the app's reward video reports
 * its events there. Tests that blank the static position IDs in UnityPlayerActivity rely on the
 * @After method to put them back, because those fields outlive each test.
 */
package com.obriren.android.virgo;

import static com.obriren.android.virgo.TestSupport.call;
import static com.obriren.android.virgo.TestSupport.clearStatic;
import static com.obriren.android.virgo.TestSupport.idle;
import static com.obriren.android.virgo.TestSupport.recorder;
import static com.obriren.android.virgo.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.ads.nativ.NativeUnifiedAD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppAdsTest {
    private final List<String> events = new ArrayList<String>();
    /**
     * Read when the test object is built, before any test changes the statics, so
     * restorePositionIds can put back the launch values.
     */
    private final String interstitialId = UnityPlayerActivity.GDTIns;
    private final String rewardId = UnityPlayerActivity.GDTReward;
    private UnityPlayerActivity activity;

    @Before
    public void launch() throws Exception {
        activity = TestSupport.launch();
        // Clearing the singleton first makes this recorder the kept adapter; otherwise an adapter
        // from an earlier test would receive the events.
        clearStatic("com.fenleren.unityplugin.GDTAdWarpper.RewardVideoHandler", "handler", null);
        com.fenleren.unityplugin.GDTAdWarpper.RewardVideoHandler.Init(recorder(events));
    }

    @After
    public void restorePositionIds() {
        UnityPlayerActivity.GDTIns = interstitialId;
        UnityPlayerActivity.GDTReward = rewardId;
    }

    @Test
    public void interstitialShowsEachReceivedAdAtOnce() {
        InterstitialHandler interstitial = new InterstitialHandler();
        interstitial.Load();

        // One main-looper task delivers the received ad while the show comes in a later task, so
        // IsReady is true in between; a full idle shows the ad and IsReady turns false.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(interstitial.IsReady());
        idle();
        assertFalse(interstitial.IsReady());
    }

    @Test
    public void interstitialWithoutAdStaysNotReady() {
        // With an empty position ID UnifiedInterstitialAD answers with onNoAD; Show is called
        // before any load and must not throw, and the handler's no-ad message must be the first
        // log under its tag.
        UnityPlayerActivity.GDTIns = "";
        InterstitialHandler interstitial = new InterstitialHandler();
        interstitial.Show();
        interstitial.Load();
        idle();

        assertFalse(interstitial.IsReady());
        assertEquals("无插屏广告", ShadowLog.getLogsForTag("Unity_fenleren").get(0).msg);
    }

    @Test
    public void rewardVideoEventsReachThePluginAdapter() {
        RewardVideoHandler rewardVideo = new RewardVideoHandler();
        // The app handler reports load success, then started, rewarded and closed from the show,
        // with no OnVideoOpened unlike the plug-in handler, and then OnGetUid.
        rewardVideo.LoadRewardVideo();
        idle();
        assertTrue(RewardVideoHandler.IsRewardVideoLoaded());

        rewardVideo.ShowRewardVideo();
        idle();
        assertFalse(RewardVideoHandler.IsRewardVideoLoaded());
        rewardVideo.OnGetUid();

        assertEquals(Arrays.asList("OnVideoLoadSuccess", "OnVideoStarted", "OnVideoRewarded", "OnVideoClosed",
                "OnGetUid"), events);
    }

    @Test
    public void rewardVideoErrorReachesThePluginAdapter() {
        // With an empty reward position ID, a show before any load and the load itself together
        // give just one OnVideoLoadFailure.
        UnityPlayerActivity.GDTReward = "";
        RewardVideoHandler rewardVideo = new RewardVideoHandler();
        rewardVideo.ShowRewardVideo();
        rewardVideo.LoadRewardVideo();
        idle();

        assertEquals(Arrays.asList("OnVideoLoadFailure"), events);
    }

    @Test
    public void nativeBannerRendersOnlyOnShowBanner() throws Exception {
        String banner = "com.obriren.android.virgo.NativeBannerHandler";
        // Clears the app banner singleton so Init builds a new root; it is content child 1 here
        // because this test adds no plug-in banner.
        clearStatic(banner, "handler", null);
        call(banner, null, "Init", "6000000000000001");
        idle();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        // Init loads but renders nothing: the root stays empty until ShowBanner.
        assertEquals(0, root.getChildCount());

        call(banner, null, "ShowBanner");
        idle();
        assertEquals(Arrays.asList("浏览", "Ad 6000000000000001", "An ad for position 6000000000000001"), texts(root));
        // HideBanner and a click on child 1 after ShowBanner must both leave the root empty.
        call(banner, null, "HideBanner");
        idle();
        assertEquals(0, root.getChildCount());

        call(banner, null, "ShowBanner");
        idle();
        root.getChildAt(1).performClick();
        idle();
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void nativeBannerReloadWhileShownShowsTheLiveNewAd() throws Exception {
        String banner = "com.obriren.android.virgo.NativeBannerHandler";
        clearStatic(banner, "handler", null);
        call(banner, null, "Init", "6000000000000001");
        idle();
        call(banner, null, "ShowBanner");
        idle();

        // The 30-second timer's reload.
        Object handler = call(banner, null, "GetInstance");
        // The loader field is private, so reflection reaches it to load again while the banner is
        // shown.
        Field nativeBanner = handler.getClass().getDeclaredField("nativeBanner");
        nativeBanner.setAccessible(true);
        ((NativeUnifiedAD) nativeBanner.get(handler)).loadData(1);
        idle();
        // After the reload, clicking the view with ID 1001 must log the click message last, so the
        // shown view has to answer for the new ad.
        activity.findViewById(1001).performClick();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("fenleren.unityplugin");
        assertEquals("原生广告被点击", logs.get(logs.size() - 1).msg);
    }
}
