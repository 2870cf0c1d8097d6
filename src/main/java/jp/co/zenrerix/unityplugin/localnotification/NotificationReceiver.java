/*
 * Turns a scheduled alarm broadcast into a visible notification. onReceive reads the id, message
 * and app name set by LocalNotification. It builds a notification on the "ChannelID" channel that
 * opens the app's launch activity when tapped, and posts it under that id.
 */
package jp.co.zenrerix.unityplugin.localnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obriren.android.virgo.R;
import com.unity3d.player.UnityPlayer;

public class NotificationReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context,Intent intent) {
		// A missing id falls back to 0.
		int notificationId = intent.getIntExtra("notification_id", 0);
		String message=intent.getStringExtra("message");

		Intent startIntent = new Intent(context,UnityPlayer.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Every notification uses request code 0, so with FLAG_UPDATE_CURRENT they all share one
		// tap PendingIntent to the launch activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// アイコンを拾い楽にするための準備
		PackageManager pm= context.getPackageManager();
		int icon = 0;
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, no notification is shown.
			return;
		}

		icon = appInfo.icon;
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), icon);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"ChannelID");
		builder.setContentTitle(intent.getStringExtra("appname"));
		builder.setContentText(message);

		// API 21 and later use the bundled status-bar drawable; older versions reuse the app icon
		// from ApplicationInfo.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			builder.setSmallIcon(R.drawable.ic_stat_notlfy);
		}else{
			builder.setSmallIcon(icon);
		}

		builder.setLargeIcon(bmp);
		builder.setTicker(message);
		builder.setAutoCancel(true);
		builder.setDefaults(NotificationCompat.DEFAULT_ALL);
		builder.setContentIntent(pendingIntent);

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id that is still shown replaces that notification.
		nm.notify(notificationId, builder.build());
	}
}
