/*
 * Shares content from a Unity game through Android. execShare sends a message and URL as plain
 * text through an ACTION_SEND intent. execShareWithImage instead copies an image file into the
 * device's MediaStore and reports the result with a toast. Both capture
 * UnityPlayer.currentActivity on the calling thread and hand their work to runOnUiThread, so the
 * work runs on the activity's UI thread after the call returns.
 */
package jp.co.zenrerix.unityplugin.postsns;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class AbstractSender{

    private static final int ON_ACTIVITY_RESULT_CODE_POST_TWEET = 100;
    private static final String SHARE_DIRECTORY = "shots";
	private static final String copyFile="shots";

	protected Activity activity;
	protected String message;
	protected String url;
	protected Uri image;

	protected static void trace(String msg){
		Log.d("UtilImpl", msg);
	}

	/**
	 * アプリ内のUIスレッドへ.
	 *
	 * @param runnable runnable
	 */
	protected static void runOnUiThread(Runnable  runnable) {
		//Activityを取得
		final Activity activity = UnityPlayer.currentActivity;
		(new Thread(new Runnable() {
			public void run() {
				// The extra thread only posts the runnable; the runnable itself runs later on the
				// activity's UI thread.
				activity.runOnUiThread(runnable);
			}
		})).start();
	}

	// ----------------------------------------------------------------------------
	// テキスト投稿.
	// ----------------------------------------------------------------------------
	/**
	 * テキストを共有.
	 * @param message 投稿メッセージ
	 * @param url 投稿URL
	 */
	public void execShare(final String message, final String url){

		trace("execShare message=" + message);

		final Activity activity = UnityPlayer.currentActivity;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Message and URL form one text body: "Hi" and a URL become "Hi" with the URL on
				// the next line. A null URL is appended as the text "null".
				intent.putExtra(Intent.EXTRA_TEXT, message + "\n" + url);
				// Any result comes back to the Unity activity's onActivityResult with this request
				// code.
				activity.startActivityForResult(intent, ON_ACTIVITY_RESULT_CODE_POST_TWEET);
			}
		});
	}

	// ----------------------------------------------------------------------------
	// イメージ付きで投稿.
	// ----------------------------------------------------------------------------
	/**
	 * イメージをギャラリーに保存.
	 * @param message メッセージ本文
	 * @param url URL
	 * @param imagepath イメージファイル
	 */
	public void execShareWithImage(final String message, final String url, final String imagepath){

		trace("execShareWithImage message=" + message + " imagepath=" + imagepath);

		final Activity activity = UnityPlayer.currentActivity;
		final String authoritiy = activity.getPackageName()+".fileprovider";

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// ContentResolverを介して登録。
				try {
					String desc ="";
					// Inserts the file at imagepath into the image store, with url as its title
					// and an empty description. A null return means the insert failed.
					String sUri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), imagepath, url, desc);
					if(null==sUri){
						Toast.makeText(activity, "截图保存失败", Toast.LENGTH_LONG).show();
					}else{
						// Asks the media scanner to process the new content URI.
						Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(sUri));
						activity.sendBroadcast(scanIntent);

						Toast.makeText(activity, "截图已保存", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception shows the same toast as a null insert result.
					Toast.makeText(activity, "截图保存失败", Toast.LENGTH_LONG).show();
				}

			}
		});
	}
	private static void copyFile(final File source, final File destination) throws IOException {
		FileChannel input_channel = null;
		FileChannel output_channel = null;
		try {
			input_channel = new FileInputStream(source).getChannel();
			output_channel = new FileOutputStream(destination).getChannel();
			output_channel.transferFrom(input_channel, 0, input_channel.size());
		}
        finally {
			if (null != input_channel) {
				input_channel.close();
			}
			if (null != output_channel) {
				output_channel.close();
			}
		}
	}
}
