/*
 * Schedules and cancels local notifications for a Unity game. On Android 8.0 and later,
 * createChannel registers a low-importance channel with the fixed id "ChannelID", which
 * NotificationReceiver also uses when it builds notifications. addLocalNotification sets an
 * RTC_WAKEUP alarm whose broadcast PendingIntent carries the message, app name and id to
 * NotificationReceiver. cancelLocalNotification rebuilds that PendingIntent from the same id to
 * remove the alarm.
 */
package jp.co.zenrerix.unityplugin.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

/**
 * ローカル通知.
 */
public class LocalNotification {

	/**
	 * 通知チャンネル名
	 * 
	 * @param channelname チャンネル名.
	 */
	public void createChannel(String channelname){
		// Android Oreoから NotificationChannel を使って登録をしないと表示されないらしい
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			Activity activity = UnityPlayer.currentActivity;

			// 作成
			NotificationManager notificationManager=
					activity.getSystemService(NotificationManager.class);

			// チャンネル.
			NotificationChannel channel = new NotificationChannel("ChannelID" ,channelname, NotificationManager.IMPORTANCE_LOW);

			// 登録
			notificationManager.createNotificationChannel(channel);
		}
	}

	public void addLocalNotification(String a_message, String a_appname, int a_timemin, int a_id) {
		Log.d("Unity","通知: showLocalNotification");

		PendingIntent pendingIntent = getPendingIntent(a_message, a_appname, a_id);

		// 現在のカレンダーを生成
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// The offset is added in seconds, so an a_timemin of 90 fires about a minute and a half
		// from now.
		cal.add(Calendar.SECOND, a_timemin); // 秒単位で.

		// アラームマネージャ生成
		AlarmManager alermManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);

		// 通知を登録
		alermManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}

	public void cancelLocalNotification(int a_id){
		// Android ignores extras when it matches PendingIntents, so passing null text still finds
		// the alarm scheduled with this id.
		PendingIntent pendingIntent = getPendingIntent(null,null,a_id);

		// アラームマネージャ生成
		AlarmManager alermManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);

		// 通知を取消
		alermManager.cancel(pendingIntent);
	}

	private PendingIntent getPendingIntent(String message, String appname, int id){
		// ユニティアクティビティ
		Activity activity = UnityPlayer.currentActivity;

		Log.d("Unity", "APPNAME :" + appname);

		Intent intent = new Intent(activity.getApplicationContext(), NotificationReceiver.class);
		intent.putExtra("notification_id", id);
		intent.putExtra("message", message);
		intent.putExtra("appname", appname);

		// The id is the request code, so each id gets its own alarm. Reusing an id replaces the
		// earlier alarm, and FLAG_UPDATE_CURRENT overwrites the stored extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return pendingIntent;
	}

}
