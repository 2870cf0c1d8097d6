/*
 * Checks the GDT plug-in classes by driving them as Unity would: static Init and GetInstance,
 * package-private members called by name, and recorder proxies that collect adapter event names.
 * Each test starts from a fresh launch whose package meta-data can be edited in place.
 * SDKHandler.inited and the RewardVideoHandler singleton are reset first, because both are static
 * and outlive a single test. Ad answers arrive on the main looper, so each step idles before it
 * asserts.
 */
package com.fenleren.unityplugin.GDTAdWarpper;

import static com.obriren.android.virgo.TestSupport.call;
import static com.obriren.android.virgo.TestSupport.clearStatic;
import static com.obriren.android.virgo.TestSupport.idle;
import static com.obriren.android.virgo.TestSupport.recorder;
import static com.obriren.android.virgo.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obriren.android.virgo.TestSupport;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.managers.GDTADManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GdtPluginTest {
    private static final String PLUGIN = "com.fenleren.unityplugin.GDTAdWarpper.";
    /**
     * Adapter method names in call order, filled by the recorder proxy.
     */
    private final List<String> events = new ArrayList<String>();
    private Activity activity;
    private Bundle metaData;

    @Before
    public void launch() throws Exception {
        activity = TestSupport.launch();
        // The package's live meta-data bundle; editing it changes what the plug-in reads from
        // meta-data afterwards, which is how tests swap the app ID or remove the reward position
        // ID.
        metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // Resetting both statics makes each test's first Init start the SDK and create the handler
        // again; without the reset, test order would decide which adapter is kept.
        clearStatic(PLUGIN + "SDKHandler", "inited", false);
        clearStatic(PLUGIN + "RewardVideoHandler", "handler", null);
    }

    @Test
    public void firstRewardVideoHandlerInitialisesTheSdkOnce() throws Exception {
        RewardVideoHandler.Init(recorder(events));
        assertEquals("1110000001", GDTADManager.getInstance().getAppId());

        // After a successful start, a second SDKHandler.Init keeps the first app ID even though
        // the meta-data now names another one.
        metaData.putString("GDT_AD_APP_ID", "ID:2220000002");
        call(PLUGIN + "SDKHandler", null, "Init");
        assertEquals("1110000001", GDTADManager.getInstance().getAppId());
    }

    @Test
    public void sdkInitWithoutAppIdIsTriedAgain() throws Exception {
        // With no app ID the first start does not count, so a later Init with "ID:3330000003" sets
        // "3330000003"; the test expects the "ID:" prefix to be dropped.
        metaData.remove("GDT_AD_APP_ID");
        RewardVideoHandler.Init(recorder(events));

        metaData.putString("GDT_AD_APP_ID", "ID:3330000003");
        call(PLUGIN + "SDKHandler", null, "Init");
        assertEquals("3330000003", GDTADManager.getInstance().getAppId());
    }

    @Test
    public void rewardVideoLoadsAndPlaysThroughTheFirstAdapter() {
        List<String> laterEvents = new ArrayList<String>();
        // The second Init keeps the first handler and its adapter, so laterEvents stays empty
        // while events gets the whole sequence.
        RewardVideoHandler.Init(recorder(events));
        RewardVideoHandler.Init(recorder(laterEvents));

        RewardVideoHandler.GetInstance().LoadRewardVideo();
        idle();
        assertTrue(RewardVideoHandler.GetInstance().IsRewardVideoLoaded());
        RewardVideoHandler.GetInstance().ShowRewardVideo();
        idle();

        // Exact order: load success, then opened, started, rewarded and closed from a single show;
        // after the close the ad no longer counts as loaded.
        assertEquals(Arrays.asList("OnVideoLoadSuccess", "OnVideoOpened", "OnVideoStarted", "OnVideoRewarded",
                "OnVideoClosed"), events);
        assertEquals(Collections.emptyList(), laterEvents);
        assertFalse(RewardVideoHandler.GetInstance().IsRewardVideoLoaded());
    }

    @Test
    public void rewardVideoLoadsOnlyWhenNoUnshownAdIsKept() {
        RewardVideoHandler.Init(recorder(events));
        RewardVideoHandler handler = RewardVideoHandler.GetInstance();

        // A show with nothing loaded yields only OnVideoLoadSuccess, so ShowRewardVideo is
        // expected to start a load when no ad is kept.
        handler.ShowRewardVideo();
        idle();
        assertEquals(Arrays.asList("OnVideoLoadSuccess"), events);

        // A load while an unshown ad is kept adds no event, so no second load happens.
        handler.LoadRewardVideo();
        idle();
        assertEquals(Arrays.asList("OnVideoLoadSuccess"), events);

        // Once the kept ad has been shown, a load runs again, ends in OnVideoLoadSuccess and
        // leaves a fresh ad loaded.
        handler.ShowRewardVideo();
        idle();
        handler.LoadRewardVideo();
        idle();
        assertEquals("OnVideoLoadSuccess", events.get(events.size() - 1));
        assertTrue(handler.IsRewardVideoLoaded());
    }

    @Test
    public void rewardVideoWithoutPositionIdFailsToLoad() {
        // Without the reward position ID the load fails, giving exactly one OnVideoLoadFailure and
        // no loaded ad.
        metaData.remove("GDT_AD_REWARD_VIDEO_POS_ID");
        RewardVideoHandler.Init(recorder(events));

        RewardVideoHandler.GetInstance().LoadRewardVideo();
        idle();

        assertEquals(Arrays.asList("OnVideoLoadFailure"), events);
        assertFalse(RewardVideoHandler.GetInstance().IsRewardVideoLoaded());
    }

    @Test
    public void nativeBannerShowsEachLoadAndHides() throws Exception {
        // The banner handler is a static singleton too; clearing it lets Init build a new banner
        // under the content view.
        clearStatic(PLUGIN + "NativeBannerHandler", "handler", null);
        call(PLUGIN + "NativeBannerHandler", null, "Init", "5000000000000001");
        idle();

        // Child 0 is the UnityPlayer, so the new banner is child 1; masking BOTTOM out of its
        // gravity checks bottom placement whatever other gravity bits are set.
        ViewGroup banner = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity & Gravity.BOTTOM);
        // Texts in view order: the action button's label, then a title and a description built
        // from the position ID.
        assertEquals(Arrays.asList("浏览", "Ad 5000000000000001", "An ad for position 5000000000000001"), texts(banner));

        // GetInstance, Hide and Show are called by name as Unity would; Hide empties the banner
        // view and Show brings back its two children.
        Object handler = call(PLUGIN + "NativeBannerHandler", null, "GetInstance");
        call(PLUGIN + "NativeBannerHandler", handler, "Hide");
        idle();
        assertEquals(0, banner.getChildCount());
        call(PLUGIN + "NativeBannerHandler", handler, "Show");
        idle();
        assertEquals(2, banner.getChildCount());

        // Clicking child 1 after Show must hide the banner just as Hide does, leaving no children.
        banner.getChildAt(1).performClick();
        idle();
        assertEquals(0, banner.getChildCount());
    }

    /**
     * Builds a fake native ad: isAppAd and getAppStatus return the given values and every other
     * method returns progress, so apart from those two only methods with int results may be called
     * on it.
     */
    private static NativeUnifiedADData ad(final boolean appAd, final int status, final int progress) {
        return (NativeUnifiedADData) Proxy.newProxyInstance(NativeUnifiedADData.class.getClassLoader(),
                new Class<?>[]{NativeUnifiedADData.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isAppAd":
                            return appAd;
                        case "getAppStatus":
                            return status;
                        default:
                            return progress;
                    }
                });
    }

    @Test
    public void updateAdActionLabelsEachStatus() throws Exception {
        // Each row pairs a fake ad with the label expected on the button; non-app ads and status 3
        // both get the first label, and status 4 shows the progress as a percentage, so 37 gives
        // "37%".
        Object[][] cases = {
                {ad(false, 0, 0), "浏览"}, {ad(true, 0, 0), "下载"}, {ad(true, 1, 0), "启动"},
                {ad(true, 2, 0), "更新"}, {ad(true, 4, 37), "37%"}, {ad(true, 8, 0), "安装"},
                {ad(true, 16, 0), "下载失败，重新下载"}, {ad(true, 3, 0), "浏览"}};
        // Both handlers, the plug-in's and the app's, must label buttons the same way; the class
        // name is the assertion message, so a failure shows which one differs.
        for (String banner : new String[]{PLUGIN + "NativeBannerHandler", "com.obriren.android.virgo.NativeBannerHandler"}) {
            for (Object[] c : cases) {
                Button button = new Button(activity);
                // updateAdAction is called statically with a null target and writes the label onto
                // the button it is given.
                call(banner, null, "updateAdAction", button, c[0]);
                assertEquals(banner, c[1], button.getText().toString());
            }
        }
    }
}
