/*
 * Checks LocalNotification against Robolectric's alarm and notification shadows: channel creation,
 * the alarm that addLocalNotification schedules, the notification posted when that alarm fires,
 * and cancelling and replacing by ID. Alarms are fired by hand with operation.send() and then
 * idle(), since the notification is posted only when the broadcast runs on the main looper.
 */
package jp.co.zenrerix.unityplugin;

import static com.obriren.android.virgo.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.obriren.android.virgo.TestSupport;
import com.obriren.android.virgo.UnityPlayerActivity;

import jp.co.zenrerix.unityplugin.localnotification.LocalNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private final LocalNotification localNotification = new LocalNotification();
    private ShadowAlarmManager alarms;
    private NotificationManager notificationManager;

    @Before
    public void launch() {
        UnityPlayerActivity activity = TestSupport.launch();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notificationManager = activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void createChannelMakesLowImportanceChannel() {
        localNotification.createChannel("Game news");

        // The channel ID is always "ChannelID"; only the name comes from the caller, and the
        // importance must be low.
        NotificationChannel channel = notificationManager.getNotificationChannel("ChannelID");
        assertEquals("Game news", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void alarmPostsTheNotificationWhenItFires() throws Exception {
        // now is read before the call, so a 90-second delay must trigger at now + 90000 ms, within
        // 1000 ms for the time spent in between.
        long now = System.currentTimeMillis();
        localNotification.addLocalNotification("Your energy is full", "Virgo", 90, 3);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 90_000, alarm.triggerAtTime, 1000);
        alarm.operation.send();
        idle();

        // The notification ID is the one passed to addLocalNotification, here 3; the title comes
        // from the second argument and the text from the first.
        Notification notification = shadowOf(notificationManager).getNotification(3);
        assertEquals("ChannelID", notification.getChannelId());
        assertEquals("Virgo", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0x7f040019, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // The notification must cancel itself when tapped, and its content intent must open
        // UnityPlayerActivity.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cancelRemovesOnlyThatAlarm() {
        localNotification.addLocalNotification("first", "Virgo", 60, 1);
        localNotification.addLocalNotification("second", "Virgo", 60, 2);

        // Both alarms have the same 60-second delay, so only the notification_id extra tells them
        // apart; cancelling 1 must leave alarm 2.
        localNotification.cancelLocalNotification(1);

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(2, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent()
                .getIntExtra("notification_id", 0));
    }

    @Test
    public void sameIdReplacesTheNotification() throws Exception {
        localNotification.addLocalNotification("first", "Virgo", 60, 5);
        alarms.getNextScheduledAlarm().operation.send();
        // Re-adding ID 5 keeps one scheduled alarm, and both firings post under ID 5, so the
        // second text replaces the first and only one notification remains.
        localNotification.addLocalNotification("second", "Virgo", 60, 5);
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.getNextScheduledAlarm().operation.send();
        idle();

        ShadowNotificationManager posted = shadowOf(notificationManager);
        assertEquals(1, posted.getAllNotifications().size());
        assertEquals("second", posted.getNotification(5).extras.getString(Notification.EXTRA_TEXT));
    }
}
