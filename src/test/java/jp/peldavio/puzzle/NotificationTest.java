/*
 * Tests NotificationService and RestartReceiver against the test game server. The service should
 * ask notification.php about this device, post notification 1, and make a tap on it open
 * BaseActivity with the news URL; with the screenOff extra it should stop itself. The receiver
 * should start the service for boot, unlock and other actions, marking only screen-off starts.
 * Once the configNs setting is false it should start nothing.
 */
package jp.peldavio.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class NotificationTest extends ServerTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void serviceShowsTheServersNotificationAndItsTapOpensTheTitle() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// startCommand(0, 1) runs one start with flags 0 and start ID 1.
		Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
		// The notification comes after a background request, so it is polled for instead of read
		// at once.
		runUntil(() -> shadowOf(manager).getNotification(1) != null);
		Uri asked = Uri.parse(server.requests().get(0));
		assertEquals("https", asked.getScheme());
		assertEquals("/app/game/notification.php", asked.getPath());
		assertEquals(SPID, asked.getQueryParameter("spid"));
		assertEquals("1", asked.getQueryParameter("game_id"));
		assertEquals("en", asked.getQueryParameter("lang"));

		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("A new enemy is waiting for you.", notification.tickerText);
		// send() fires the tap's pending intent, and the started activity is read from the
		// application.
		notification.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(BaseActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("notificationBoot", tap.getAction());
		assertEquals("http://game-site.example/app/news.php?spid=" + asked.getQueryParameter("spid"), tap.getStringExtra("loadUrl"));
	}

	@Test
	public void screenOffStopsTheService() {
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
				new Intent(app, NotificationService.class).putExtra("screenOff", "off")).create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void receiverStartsTheServiceWhileNotificationsAreOn() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		advance(100);
		// getNextStartedService removes the intent it returns, so each check sees only the newest
		// start.
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		advance(100);
		assertNull(shadowOf(app).getNextStartedService().getStringExtra("screenOff"));

		RestartReceiver receiver = new RestartReceiver();
		// onReceive is called directly with each action; only SCREEN_OFF carries the extra "off".
		receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals("off", shadowOf(app).getNextStartedService().getStringExtra("screenOff"));
		receiver.onReceive(app, new Intent("any.other.ACTION"));
		assertNull(shadowOf(app).getNextStartedService().getStringExtra("screenOff"));

		// With notifications turned off, neither the boot broadcast nor screen-off may start a
		// service.
		config().edit().putBoolean("configNs", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
		advance(100);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
