/*
 * Runs the whole game-side flow once under Robolectric and prints one labelled line per step
 * instead of asserting. It launches the activity through TestSupport, then drives local
 * notifications, sharing, ApplovinPlugin, the plug-in reward video and banner, and then the app's
 * interstitial, reward video and banner, in that order. Each step that posts work runs idle() or
 * idleUntil() before its result is read, because answers arrive on the main looper. Banners are
 * found by position under the content view: child 0 is the UnityPlayer, child 1 the plug-in banner
 * and child 2 the app banner, so the banner steps must keep their order.
 */
package example;

import static com.obriren.android.virgo.TestSupport.call;
import static com.obriren.android.virgo.TestSupport.idle;
import static com.obriren.android.virgo.TestSupport.idleUntil;
import static com.obriren.android.virgo.TestSupport.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;

import com.fenleren.unityplugin.RewardVideoAdapter;
import com.fenleren.unityplugin.GDTAdWarpper.RewardVideoHandler;
import com.obriren.android.virgo.InterstitialHandler;
import com.obriren.android.virgo.TestSupport;
import com.obriren.android.virgo.UnityPlayerActivity;
import com.qq.e.comm.managers.GDTADManager;
import com.unity3d.player.UnityPlayer;

import jp.co.zenrerix.unityplugin.ads.ApplovinPlugin;
import jp.co.zenrerix.unityplugin.localnotification.LocalNotification;
import jp.co.zenrerix.unityplugin.postsns.AbstractSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

/**
 * The Unity scripts' part and no more: Android launches the game, then each entry point is called
 * as Unity's C# calls it through JNI (package-private handlers by name), with a RewardVideoAdapter
 * proxy that prints each callback. It prints what came out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptsExample {
    /**
     * Package prefix for classes reached by name through TestSupport.call, whatever their Java
     * access.
     */
    private static final String PLUGIN = "com.fenleren.unityplugin.GDTAdWarpper.";

    private static void print(String label, Object result) {
        System.out.println("[" + label + "] " + result);
    }

    @Test
    public void run() throws Exception {
        // launch() runs the activity through setup(), so onCreate has already set
        // UnityPlayerActivity.my before any handler below is called.
        UnityPlayerActivity activity = TestSupport.launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        print("start", "content view " + content.getChildAt(0).getClass().getSimpleName()
                + ", UnityPlayer.currentActivity is the activity: " + (UnityPlayer.currentActivity == activity));

        LocalNotification notification = new LocalNotification();
        // The channel is created before anything is scheduled; it is looked up under the fixed ID
        // "ChannelID", which LocalNotificationTest also expects.
        notification.createChannel("Game news");
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        print("channel", notificationManager.getNotificationChannel("ChannelID").getName());
        // Two alarms, ID 1 at 60 seconds and ID 2 at 120 seconds; cancelling ID 2 leaves one, so
        // the cancel line prints 1.
        notification.addLocalNotification("Your energy is full", "Virgo", 60, 1);
        notification.addLocalNotification("Come back", "Virgo", 120, 2);
        notification.cancelLocalNotification(2);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        print("cancel", alarms.getScheduledAlarms().size() + " alarm left after cancelling id 2");
        // Fires the remaining alarm's PendingIntent by hand instead of waiting 60 seconds; idle()
        // then lets the broadcast run, so notification 1 is posted before it is read.
        alarms.getNextScheduledAlarm().operation.send();
        idle();
        Notification posted = shadowOf(notificationManager).getNotification(1);
        print("notification", "alarm fired, posted " + posted.extras.getString(Notification.EXTRA_TITLE)
                + ": " + posted.extras.getString(Notification.EXTRA_TEXT));

        // The share result appears only after the sender's work reaches the main looper, so
        // idleUntil polls for the started activity for up to about 5 seconds.
        new AbstractSender().execShare("I scored 100", "https://example.com/virgo");
        final ShadowActivity shadowActivity = shadowOf(activity);
        idleUntil(() -> shadowActivity.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult share = shadowActivity.getNextStartedActivityForResult();
        // The shared text is the message and the link joined by a newline, escaped here so the
        // print stays on one line.
        print("share", share.intent.getType() + " for result " + share.requestCode + ": "
                + share.intent.getStringExtra(Intent.EXTRA_TEXT).replace("\n", "\\n"));
        // A path with no file behind it makes the sender show a toast instead of sharing, so this
        // step waits for a toast rather than an activity.
        new AbstractSender().execShareWithImage("I scored 100", "Virgo", "/no/such/screenshot.png");
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        print("screenshot", "toast " + ShadowToast.getTextOfLatestToast());

        new ApplovinPlugin().init();
        print("AppLovin", "init read the current activity");

        // A dynamic proxy takes the place of Unity's C# adapter: every call prints its method name
        // and returns null, which suits RewardVideoAdapter because all its methods are void.
        RewardVideoAdapter adapter = (RewardVideoAdapter) Proxy.newProxyInstance(RewardVideoAdapter.class.getClassLoader(),
                new Class<?>[]{RewardVideoAdapter.class}, (proxy, method, args) -> {
                    print("adapter", method.getName());
                    return null;
                });
        // The first Init also starts the GDT SDK, so the app ID on the next line can be read only
        // after this call.
        RewardVideoHandler.Init(adapter);
        print("GDT SDK", "initialised with app ID " + GDTADManager.getInstance().getAppId());
        print("reward video (plug-in)", "LoadRewardVideo");
        // Loading and then idling delivers OnVideoLoadSuccess before IsRewardVideoLoaded is read;
        // showing and then idling prints opened, started, rewarded and closed.
        RewardVideoHandler.GetInstance().LoadRewardVideo();
        idle();
        print("reward video (plug-in)", "IsRewardVideoLoaded " + RewardVideoHandler.GetInstance().IsRewardVideoLoaded() + "; ShowRewardVideo");
        RewardVideoHandler.GetInstance().ShowRewardVideo();
        idle();

        // Called by name with a null target, so Init is static; the banner it adds becomes content
        // child 1, which is read after idle().
        call(PLUGIN + "NativeBannerHandler", null, "Init", "5000000000000001");
        idle();
        print("banner (plug-in)", texts(content.getChildAt(1)));

        // The interstitial is shown as soon as it arrives, so after idle() IsReady prints false;
        // AppAdsTest checks that it is true in between.
        InterstitialHandler interstitial = new InterstitialHandler();
        interstitial.Load();
        idle();
        print("interstitial", "received, shown and closed; IsReady " + interstitial.IsReady());

        // The app's RewardVideoHandler reports to the adapter given to the plug-in Init above, so
        // its events also print as adapter lines; its IsRewardVideoLoaded is static, unlike the
        // plug-in's.
        com.obriren.android.virgo.RewardVideoHandler rewardVideo = new com.obriren.android.virgo.RewardVideoHandler();
        print("reward video (app)", "LoadRewardVideo");
        rewardVideo.LoadRewardVideo();
        idle();
        print("reward video (app)", "IsRewardVideoLoaded " + com.obriren.android.virgo.RewardVideoHandler.IsRewardVideoLoaded() + "; ShowRewardVideo");
        rewardVideo.ShowRewardVideo();
        idle();
        // OnGetUid is forwarded to the adapter too and prints as one more adapter line.
        rewardVideo.OnGetUid();

        String appBanner = "com.obriren.android.virgo.NativeBannerHandler";
        // The app banner loads on Init but renders nothing until ShowBanner, so the first print
        // lists no texts and the second lists the ad's texts.
        call(appBanner, null, "Init", "6000000000000001");
        idle();
        print("banner (app)", "loaded: " + texts(content.getChildAt(2)));
        call(appBanner, null, "ShowBanner");
        idle();
        print("banner (app)", "ShowBanner: " + texts(content.getChildAt(2)));
    }
}
