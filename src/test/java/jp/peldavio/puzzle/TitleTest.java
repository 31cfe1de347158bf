/*
 * Tests the title activity, BaseActivity. settings stores the answer setting.php will give; launch
 * first marks the app as launched, so no browser opens, then waits until jsonData holds the player
 * line. Tests then click views found by text or ID and check what each WebView loaded and which
 * activities started. Each launch replaces controller and activity. ShadowAndroidMediaPlayer and
 * surfaceCreated let the opening movie fail and start the way they would on a device.
 */
package jp.peldavio.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

public class TitleTest extends ServerTest {
	ActivityController<BaseActivity> controller;
	BaseActivity activity;

	/** setting.php の値: 指定のない項目は 0 */
	void settings(Object... pairs) {
		// Every key is written: a key not given gets 0, and a repeated key takes its last value.
		// settings("start_banner", 1) gives {"op_movie": 0, "start_banner": 1, ...}. Values are
		// appended as text, without quotes.
		String[] keys = {"op_movie", "start_banner", "end_banner", "top_banner", "top_banner2", "result_banner",
				"start_banner2", "game_over_banner", "end_next_banner"};
		StringBuilder json = new StringBuilder("{");
		for (String key : keys) {
			Object value = 0;
			for (int i = 0; i < pairs.length; i += 2) {
				value = pairs[i].equals(key) ? pairs[i + 1] : value;
			}
			json.append(json.length() > 1 ? ", " : "").append('"').append(key).append("\": ").append(value);
		}
		server.setSettings(json.append('}').toString());
	}

	/** 2回目以降の起動: 設定とプレイヤー行を読み込むまで待つ */
	BaseActivity launch(Intent intent) throws Exception {
		markLaunched();
		controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
		activity = controller.get();
		// Checking for highScore waits for the player-line reply in particular, not just for any
		// JSON.
		runUntil(() -> activity.jsonData != null && activity.jsonData.contains("highScore"));
		advance(100);
		return activity;
	}

	BaseActivity launch() throws Exception {
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	String loaded(int id) {
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
	}

	String loadedInDialog(int id) {
		return shadowOf((WebView) activity.dialog.findViewById(id)).getLastLoadedUrl();
	}

	void click(String text) {
		withText(activity, text).performClick();
	}

	void dialogClick(int id) {
		activity.dialog.findViewById(id).performClick();
	}

	EditText dialogName() {
		return activity.dialog.findViewById(R.id.editTextName);
	}

	void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	boolean topShown() {
		return visibility(R.id.relativeLayoutIndex) == View.VISIBLE;
	}

	@Test
	public void firstLaunchOpensTheBrowserOnceAndReturnsThroughRedirect() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		controller = Robolectric.buildActivity(BaseActivity.class, launcher).setup();
		activity = controller.get();
		// The first launch opens br_open.php with this device's spid and the dorakenapp scheme for
		// the way back, and sets launched before any setting.php request.
		Uri page = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("/app/br_open.php", page.getPath());
		assertEquals(SPID, page.getQueryParameter("spid"));
		assertEquals("dorakenapp", page.getQueryParameter("scheme"));
		assertTrue(config().getBoolean("launched", false));
		assertFalse(requested("setting.php"));

		// ブラウザのページから dorakenapp: のリンクでアプリに戻る
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dorakenapp://open")).addCategory(Intent.CATEGORY_BROWSABLE);
		// The manifest must route the dorakenapp link to RedirectActivity.
		assertEquals(RedirectActivity.class.getName(),
				activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, link).setup().get();
		Intent boot = shadowOf(redirect).getNextStartedActivity();
		assertEquals("redirectBoot", boot.getAction());
		assertTrue(redirect.isFinishing());
		controller.newIntent(boot);
		runUntil(() -> requested("setting.php") && requested("json.php"));

		// 2回目の起動ではブラウザを開かない
		BaseActivity second = Robolectric.buildActivity(BaseActivity.class, launcher).setup().get();
		// launched is now true, so the second launch starts nothing.
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void laterLaunchShowsWhatTheSettingsAsk() throws Exception {
		settings("start_banner", 1);
		launch();
		assertEquals(View.VISIBLE, visibility(R.id.linearLayoutStart));
		assertFalse(topShown());
		// start_banner 1 shows a web page in the start panel and holds back the top screen.
		assertEquals(activity.urlStart, loaded(R.id.webViewStart));
		// スタートパネルをタップするとトップ画面
		activity.findViewById(R.id.linearLayoutStart).performClick();
		assertTrue(topShown());
		assertEquals(View.GONE, visibility(R.id.linearLayoutStart));
	}

	void surfaceCreated() {
		// 端末では SurfaceView が表示されるとサーフェスができる
		SurfaceHolder holder = ((android.view.SurfaceView) activity.findViewById(R.id.surfaceView)).getHolder();
		// Every callback registered on the holder gets surfaceCreated, so the movie can start as
		// if a real surface had appeared.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/** Android と同じく、エラー状態の stop() は IllegalStateException を投げる */
	@Implements(MediaPlayer.class)
	public static class ShadowAndroidMediaPlayer extends ShadowMediaPlayer {
		@Implementation
		@Override
		protected void _stop() {
			// With this shadow, a stop() after a playback error throws, so the error case below
			// fails if the activity makes that call without catching it.
			if (getState() == State.ERROR) {
				throw new IllegalStateException();
			}
			super._stop();
		}
	}

	@Test
	@Config(shadows = ShadowAndroidMediaPlayer.class)
	public void openingMovieEndsInTheStartPanel() throws Exception {
		settings("op_movie", 1, "start_banner", 2);
		// The movie lasts 2 s, so the panel is still hidden at 1 s and shown by 2.5 s.
		mediaLength(2000);
		launch();
		assertEquals(View.VISIBLE, visibility(R.id.surfaceView));
		assertEquals(View.VISIBLE, visibility(R.id.textViewSkip));
		surfaceCreated();
		advance(1000);
		assertEquals(View.GONE, visibility(R.id.linearLayoutStart));
		advance(1500);
		assertEquals(View.VISIBLE, visibility(R.id.linearLayoutStart));
		assertEquals(View.GONE, visibility(R.id.textViewSkip));
		// start_banner 2: 広告の枠
		ViewGroup start = activity.findViewById(R.id.linearLayoutStart);
		// start_banner 2 puts an ad view as the panel's last child and hides the web page.
		assertTrue(start.getChildAt(start.getChildCount() - 1) instanceof AdView);
		assertEquals(View.GONE, visibility(R.id.webViewStart));

		// Skip
		launch();
		activity.findViewById(R.id.textViewSkip).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.linearLayoutStart));

		// 動画のエラー
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
			// The error is scheduled 100 ms into playback, so by 500 ms the panel must be shown.
			info.scheduleErrorAtOffset(100, 1, 0);
			return info;
		});
		launch();
		surfaceCreated();
		advance(500);
		assertEquals(View.VISIBLE, visibility(R.id.linearLayoutStart));
	}

	@Test
	public void startBanner2ShowsAnInterstitialThenTheTop() throws Exception {
		settings("start_banner", 1, "start_banner2", 1);
		launch();
		// With start_banner2 1 as well, the top must be showing once launch returns, and the panel
		// must be gone.
		assertTrue(topShown());
		assertEquals(View.GONE, visibility(R.id.linearLayoutStart));
	}

	@Test
	public void noMovieAndNoStartPanelShowTheTop() throws Exception {
		launch();
		assertTrue(topShown());
	}

	@Test
	public void playerLineComesFromJson() throws Exception {
		launch();
		TextView name = activity.findViewById(R.id.textViewName);
		// Without a registered name the player line stays empty.
		assertEquals("", name.getText().toString());
		registerName("Taro");
		launch();
		TextView named = activity.findViewById(R.id.textViewName);
		runUntil(() -> named.getText().length() > 0);
		// The name and the high score are separated by an ideographic space.
		assertEquals("Taro　High:0", named.getText().toString());
	}

	@Test
	public void topScreenShowsPagesOrAdsAndPulsesTheStartButton() throws Exception {
		settings("top_banner", 1, "top_banner2", 1);
		launch();
		assertEquals(activity.urlIndex, loaded(R.id.webViewIndex));
		assertEquals(activity.urlTop3, loaded(R.id.webViewBanner));
		assertEquals(activity.urlTop, loaded(R.id.webViewFooter));
		advance(800);
		// After 800 ms the start button must have an animation attached.
		assertNotNull(activity.findViewById(R.id.imageViewStartGame).getAnimation());

		settings("top_banner", 2, "top_banner2", 2);
		launch();
		assertEquals(View.GONE, visibility(R.id.webViewBanner));
		assertEquals(View.GONE, visibility(R.id.webViewFooter));
		assertTrue(((ViewGroup) activity.findViewById(R.id.linearLayoutAdViewBanner)).getChildAt(0) instanceof AdView);
		assertTrue(((ViewGroup) activity.findViewById(R.id.linearLayoutAdViewFooter)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void rankingAsksForANameFirst() throws Exception {
		launch();
		click("Ranking");
		// 名前がないので名前のダイアログ: 空では進めない
		dialogClick(R.id.buttonOk);
		// An empty name is refused, and the error appears as the field's hint.
		assertEquals(activity.getString(R.string.edit_error), dialogName().getHint().toString());
		dialogName().setText("Hana & Ko");
		dialogClick(R.id.buttonOk);
		// 名前を送り終えてからランキング
		runUntil(() -> activity.dialog != null);
		assertEquals(activity.urlRanking + "&spid=" + SPID, loadedInDialog(R.id.webViewRanking));
		// This polls the server until it has stored the name with its & and space intact.
		runUntil(() -> Util.sendRequest("http://puzzle-app.example/app/game/json.php?spid=" + SPID).contains("Hana & Ko"));
		dialogClick(R.id.buttonOk);
		assertNull(activity.dialog);

		// 名前があればすぐにランキング
		click("Ranking");
		assertEquals(activity.urlRanking + "&spid=" + SPID, loadedInDialog(R.id.webViewRanking));
	}

	@Test
	public void helpShowsTheServersHtml() throws Exception {
		launch();
		click("Help");
		TextView help = activity.dialog.findViewById(R.id.textViewHelpMessage);
		runUntil(() -> help.getText().length() > 0);
		String html = Util.sendRequest("http://puzzle-app.example/app/game/help.php");
		// The help reply is JSON whose help field holds HTML, and the dialog must show its
		// rendered text.
		String expected = new org.json.JSONObject(html).getString("help");
		assertEquals(Html.fromHtml(expected).toString(), help.getText().toString());

		// 返事が届く前に OK で閉じてもよい
		dialogClick(R.id.buttonOk);
		// Clearing jsonData shows when the next help reply arrives, after the dialog has already
		// been closed.
		activity.jsonData = null;
		click("Help");
		dialogClick(R.id.buttonOk);
		runUntil(() -> activity.jsonData != null);
		advance(100);
		// A reply that comes late must not reopen the dialog.
		assertNull(activity.dialog);
	}

	@Test
	public void settingsDialogSavesAndAppliesTheChoices() throws Exception {
		launch();
		click("Config");
		((CheckBox) activity.dialog.findViewById(R.id.checkBoxBgm)).setChecked(false);
		((CheckBox) activity.dialog.findViewById(R.id.checkBoxNs)).setChecked(false);
		// 初めての名前は空にできない
		dialogClick(R.id.buttonOk);
		assertEquals(activity.getString(R.string.edit_error), dialogName().getHint().toString());
		dialogName().setText("Jiro & Co");
		dialogClick(R.id.buttonOk);
		assertNull(activity.dialog);
		assertFalse(config().getBoolean("configBgm", true));
		// configSe was left checked, so it must be saved as true.
		assertTrue(config().getBoolean("configSe", false));
		assertFalse(config().getBoolean("configNs", true));
		assertFalse(activity.sound.configBgm);
		assertEquals("Jiro & Co　High:0", ((TextView) activity.findViewById(R.id.textViewName)).getText().toString());
		// The name is sent percent-encoded, with the space as %20 and & as %26.
		runUntil(() -> requested("name.php?game_id=1&lang=en&spid=" + SPID + "&name=Jiro%20%26%20Co"));

		// 名前があれば、空のままでも閉じられて名前は残る
		click("Config");
		assertEquals("Jiro & Co", dialogName().getText().toString());
		// With a name already stored, an empty field is accepted and the stored name is kept.
		dialogName().setText("");
		dialogClick(R.id.buttonOk);
		assertNull(activity.dialog);
		assertEquals("Jiro & Co　High:0", ((TextView) activity.findViewById(R.id.textViewName)).getText().toString());
	}

	@Test
	public void listOpensInTheOverlayAndBackClosesIt() throws Exception {
		launch();
		click("List");
		assertEquals(View.VISIBLE, visibility(R.id.linearLayoutList));
		assertEquals(activity.urlList, loaded(R.id.webViewList));
		back();
		// Back closes the list overlay without opening the close dialog.
		assertEquals(View.GONE, visibility(R.id.linearLayoutList));
		assertNull(activity.dialog);
	}

	@Test
	public void backAsksBeforeClosing() throws Exception {
		settings("end_banner", 1);
		launch();
		back();
		// end_banner 1 shows the end web page in the close dialog.
		assertEquals(activity.urlEnd, loadedInDialog(R.id.webViewEnd));
		dialogClick(R.id.buttonCancel);
		assertNull(activity.dialog);
		assertFalse(activity.isFinishing());
		back();
		dialogClick(R.id.buttonClose);
		assertTrue(activity.isFinishing());
		// 終わった画面のスタートボタンは残さない
		controller.pause().stop().destroy();
		// destroy must clear the static start button.
		assertNull(BaseActivity.imageViewStart);
	}

	@Test
	public void closeShowsTheAdAndTheInterstitialTheSettingsAsk() throws Exception {
		settings("end_banner", 2, "end_next_banner", 1);
		launch();
		back();
		// end_banner 2 hides the end web page and adds an ad view instead.
		assertEquals(View.GONE, activity.dialog.findViewById(R.id.webViewEnd).getVisibility());
		ViewGroup ad = activity.dialog.findViewById(R.id.linearLayoutAdView);
		assertTrue(ad.getChildAt(ad.getChildCount() - 1) instanceof AdView);
		dialogClick(R.id.buttonClose);
		assertTrue(activity.isFinishing());

		// 広告が届かなくても閉じられる
		com.google.android.gms.ads.InterstitialAd.noFill = true;
		launch();
		back();
		dialogClick(R.id.buttonClose);
		// Even with no ad filled, the activity must finish within 1 s.
		advance(1000);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startButtonOpensTheBattle() throws Exception {
		registerName("Taro");
		settings("end_banner", 1, "result_banner", 2, "game_over_banner", 1, "end_next_banner", 1);
		launch();
		activity.findViewById(R.id.imageViewStartGame).performClick();
		Intent battle = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), battle.getComponent().getClassName());
		assertEquals(SPID, battle.getStringExtra("serialId"));
		// The high score of 0 comes from the player line, because Taro has no score yet.
		assertEquals(0, battle.getIntExtra("highScore", -1));
		assertEquals(1, battle.getIntExtra("endBanner", -1));
		assertEquals(2, battle.getIntExtra("resultBanner", -1));
		assertEquals(1, battle.getIntExtra("gameOverBanner", -1));
		assertEquals(1, battle.getIntExtra("endNextBanner", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notificationAndBattleReturnsShowTheTop() throws Exception {
		settings("start_banner", 1);
		Intent notification = new Intent("notificationBoot").putExtra("loadUrl", "http://game-site.example/app/news.php");
		launch(notification);
		// notificationBoot opens loadUrl outside the app and goes straight to the top, even though
		// start_banner 1 would show the panel.
		assertEquals("http://game-site.example/app/news.php", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(topShown());

		launch();
		// A plain launch with start_banner 1 shows the panel, so the top stays hidden until the
		// notification intent arrives.
		assertFalse(topShown());
		controller.newIntent(notification);
		assertEquals("http://game-site.example/app/news.php", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(topShown());

		launch(new Intent("showIndex"));
		assertTrue(topShown());
	}

	@Test
	public void outsideLinksLeaveTheApp() throws Exception {
		launch();
		WebView index = activity.findViewById(R.id.webViewIndex);
		android.webkit.WebViewClient client = shadowOf(index).getWebViewClient();
		// market: links and links to other hosts return true and are started through the
		// application; a link on the game site returns false, starts nothing and stays in the
		// WebView.
		assertTrue(client.shouldOverrideUrlLoading(index, "market://details?id=x"));
		assertEquals("market://details?id=x", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(index, "http://app-host.example/lp/1"));
		assertEquals("http://app-host.example/lp/1", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
		assertFalse(client.shouldOverrideUrlLoading(index, "http://puzzle-app.example/app/game/index.php"));
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
	}
}
