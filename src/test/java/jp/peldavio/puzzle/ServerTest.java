/*
 * Base class for the Robolectric tests that talk to the GameServer. Before each test it starts a
 * fresh server, restores interstitial fill, pauses the Choreographer at 16 ms frames and gives
 * media a one-hour length; after each test it stops the server. Subclasses move time with advance,
 * which only shifts the main looper clock, or with runUntil, which also waits in real time for
 * background requests. Helpers read the "config" preferences, register a name on the server and
 * find views by their text.
 */
package jp.peldavio.puzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.google.android.gms.ads.InterstitialAd;

import standin.GameServer;

/** ゲームサーバーのスタンドインに対して動かすテストの共通部分 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	/** この端末の spid (Robolectric の端末には電話の ID がなく Build.SERIAL から作られる) */
	static final String SPID = Util.getSerialId(android.os.Build.SERIAL);

	protected GameServer server;

	@Before
	public void startServer() throws Exception {
		server = GameServer.start();
		// noFill is static, so without this reset a test that sets it would leak into later tests.
		InterstitialAd.noFill = false;
		// アニメーションが続いてもルーパーの時計を進められるようにする
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// 端末のデコーダーの代わり: どの音声・動画も 1 時間の長さとして再生できる
		// (短いとループ再生の BGM がホストの中で繰り返しごとに重くなる)
		mediaLength(3600000);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** 2回目以降の起動にする (ブラウザは開かず、設定をすぐ読み込む) */
	protected static void markLaunched() {
		config().edit().putBoolean("launched", true).commit();
	}

	/** アプリの設定 (preferences "config") */
	static SharedPreferences config() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/** 以前に名前を登録したプレイヤーとして、サーバーにこの端末の名前を置く */
	static void registerName(String name) {
		Util.sendRequest("http://puzzle-app.example/app/game/name.php?spid=" + SPID + "&name=" + name);
	}

	/** 画面の中でその文字を表示しているビュー */
	static View withText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// This returns the first match and throws IndexOutOfBoundsException when no view shows the
		// text.
		return found.get(0);
	}

	/** メインルーパーの時計を進め、バックグラウンドの通信を待ちながら、done になるまで回す */
	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		// The 20 s limit is measured in wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The short real sleep gives server and network threads time to run between looper
			// steps.
			Thread.sleep(10);
		}
	}

	protected static void mediaLength(int millis) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	/** 通信を待たずに、メインルーパーの時計だけを進める */
	public static void advance(long millis) {
		// Time moves in 100 ms steps and rounds up: advance(250) moves 300 ms, and advance(0)
		// moves nothing.
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	protected boolean requested(String part) {
		// This is a substring match over every URL received so far, so "json.php" matches any URL
		// that contains it.
		return server.requests().stream().anyMatch(url -> url.contains(part));
	}
}
