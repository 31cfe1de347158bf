/*
 * Starts NotificationService for each broadcast it receives, unless the "configNs" flag in the
 * private "config" preferences is false; a missing flag counts as enabled. For ACTION_SCREEN_OFF
 * it adds the extra "screenOff" = "off" so the service can tell that case apart.
 */
package jp.peldavio.puzzle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class RestartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences sp = context.getSharedPreferences("config",Context.MODE_PRIVATE);
		boolean configNs = sp.getBoolean("configNs", true);

		if(configNs){
			Intent nsIntent = new Intent(context,NotificationService.class);

			String action = intent.getAction();

			if(action.equals(Intent.ACTION_USER_PRESENT)){
				//そのまま起動
			}else if(action.equals(Intent.ACTION_SCREEN_OFF)){
				//画面オフであることを伝える
				nsIntent.putExtra("screenOff", "off");
			}
			context.getApplicationContext().startService(nsIntent);
		}
	}

}
