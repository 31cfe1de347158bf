/*
 * Started service that fetches a notification from the server and shows it in the status bar.
 * onStartCommand, or the repeating timer set by schedule, calls checkNotification, which builds
 * the request URL from a serial based on the device id and the language. loadJson fetches that URL
 * in the background, parseJson reads url, title and message, and showNotification posts a
 * notification that opens BaseActivity with that url. Binding returns an NSBinder whose getService
 * gives direct access to this instance.
 */
package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Notification Service
 */
public class NotificationService extends Service {

	/**
	 * Replaced by each schedule call.
	 */
	Timer timer;
	String ibMessage;

	String urlNs = "https://game-site.example/app/game/notification.php";
	String nsJsonUrl = "";
    PendingIntent pi = null;
    /**
     * Written on the background thread in loadJsonAsync and read in onPostExecute on the main
     * thread.
     */
    String jsonData = "";

    /**
     * Hold the last parsed values. A parse that throws partway leaves the earlier keys updated and
     * the later ones unchanged.
     */
    public String url = "";
    public String title = "";
    public String message = "";



	    /*
	     * バインド用
	     */
	    public class NSBinder extends Binder {
	        NotificationService getService() {
	            return NotificationService.this;
	        }
	    }

	    final IBinder binder = new NSBinder();





	private NotificationManager mNM = null;
	private Notification notification = null;		// 通知表示用


	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}


	public void setMessage(String message) {
		ibMessage = message;
	}


	// 必須 serviceの開始処理
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		String screenOff = null;

		boolean bootOrUpdate = false;
		// A null intent counts as a start without screenOff, so it leads to a check.
		if (intent != null) {
			screenOff = intent.getStringExtra("screenOff");
		}
		// Any screenOff extra, whatever its value, stops the service; only its absence triggers a
		// check.
		if (screenOff != null) {
			bootOrUpdate = false;
		} else {
			bootOrUpdate = true;
		}

		if (bootOrUpdate == false) {
			stopSelf();
		} else {
			checkNotification();		// ネットに接続
		}
		// With START_NOT_STICKY, the system does not recreate the service after killing it unless
		// a new start arrives.
		return START_NOT_STICKY;
	}


	// タイマー処理
	public void schedule(long delay) {
		// Cancelling the old timer first keeps only one running. The task first runs after delay
		// ms, repeats every delay ms, and runs on the timer's own thread.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				checkNotification();
			}
		};
		timer.schedule(timerTask, delay, delay);
	}

	public void checkNotification() {
		// シリアル
		String deviceId_ = getDeviceId_2();
		String serialId_ = Util.getSerialId(deviceId_);

		// 言語
		String lang;
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			lang = "ja";
		} else {
			lang = "en";
		}

		// The server gets the game id, the serial and the language as GET parameters.
		nsJsonUrl = urlNs + "?game_id=" + getResources().getString(R.string.game_id) + "&spid=" + serialId_ + "&lang=" + lang;
		loadJson();
	}
	public void loadJson() {
		new loadJsonAsync().execute();
	}
	class loadJsonAsync extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			jsonData = Util.sendRequest(nsJsonUrl);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			// A null or empty reply is ignored, so no notification appears.
			if (!(jsonData == null || jsonData.equals(""))) {
				parseJson();
			}
		}
	}


	// jsonパース
	public void parseJson() {
		JSONObject json;

		try {
			json = new JSONObject(jsonData);
			// getString throws if a key is missing, which skips the notification.
			url = json.getString("url");
			title = json.getString("title");
			message = json.getString("message");
			showNotification();		// 通知表示
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	@SuppressLint({ "InlinedApi", "NewApi" })
	public String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// Falls back to Build.SERIAL when the telephony id is null or empty.
		if (deviceId == null || deviceId.equals("")) {
			deviceId = Build.SERIAL;
		}
		return deviceId;
	}



	// 通知表示
	public void showNotification() {


		// 通知ICON
		int icon = R.drawable.ic_launcher;


		// 押した時のアクション
	    Intent intent = new Intent(getApplicationContext(), BaseActivity.class);
	    intent.setAction("notificationBoot");
	    intent.putExtra("loadUrl", url);
	    // CLEAR_TOP closes any activities above an existing BaseActivity in the task instead of
	    // stacking a new one on top.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


	    // 通知毎にuniqueのrequestCodeを持つPendingIntentの作成
	    Calendar cl = Calendar.getInstance();
	    // A different request code for each call keeps each PendingIntent separate, so a later
	    // notification does not replace the loadUrl extra of an earlier one. The cast keeps the
	    // low 32 bits of the millisecond time.
	    int nowTimeMillis = (int)cl.getTimeInMillis();

	    PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), nowTimeMillis, intent, PendingIntent.FLAG_UPDATE_CURRENT);


		// 通知設定
		long when = System.currentTimeMillis();
		notification = new Notification(icon, title, when);
		notification.icon = icon;
	    notification.setLatestEventInfo(this, title, message, pIntent);	// PendingIntentをセット(タップ時のイベントをセット)
	    notification.tickerText = message;	// StatusBarにテキストを表示


		// 通知する
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 means each new notification replaces the previous one in the status bar.
		mNM.notify(1, notification);

	}

	// onDestroy時
	@Override
	public void onDestroy() {
	}

}
