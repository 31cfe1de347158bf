/*
 * Battle tests for MainActivity on a board of 5 rows and 6 columns, run against the test game
 * server. launch starts the activity with the extras the title screen would pass, then waits for
 * window focus, a full enemy HP bar and the enemy image. The helpers set drops directly, simulate
 * finger drags by cell, and read values back from views. Time moves only through advance, which
 * shifts the main looper clock, or runUntil, which also waits for background requests. Each check
 * therefore runs after a known number of simulated milliseconds.
 */
package jp.peldavio.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The fields hold the most recent launch; a test that launches twice works on the second activity
 * from then on.
 */
public class BattleTest extends ServerTest {
	/** どこにも 2 つ並びがない盤面 */
	static final int[][] NO_MATCH = {
		{2, 3, 4, 5, 2, 3},
		{3, 4, 5, 2, 3, 4},
		{4, 5, 2, 3, 4, 5},
		{5, 2, 3, 4, 5, 2},
		{1, 2, 4, 1, 3, 5}};

	/**
	 * Lifecycle steps such as pause, resume and destroy go through this controller.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;
	SurfaceViewExt board;
	/** 設定 result_banner (1: 広告なし, 2: リザルトに広告 Rect) */
	int resultBanner = 1;

	/** BaseActivity.onClickGameStart と同じ値を渡して戦闘を始め、敵の HP が満ちるまで待つ */
	void launch(int gameOverBanner, int endNextBanner) throws Exception {
		// The highScore of 50 is the value later tests expect to see in json.php and to be beaten
		// by a score of 120.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("serialId", "spid1");
		intent.putExtra("highScore", 50);
		intent.putExtra("endBanner", 1);
		intent.putExtra("resultBanner", resultBanner);
		intent.putExtra("gameOverBanner", gameOverBanner);
		intent.putExtra("endNextBanner", endNextBanner);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// 端末と同じく、描画されたウィンドウにフォーカスが来る
		advance(100);
		controller.windowFocusChanged(true);
		activity = controller.get();
		runUntil(activity::hasWindowFocus);
		board = activity.findViewById(R.id.surfaceView);
		ProgressBar enemyHp = bar(R.id.progressBarEnemyHp);
		// The max must also be above zero, because a bar still at 0/0 would pass the equality
		// check.
		runUntil(() -> enemyHp.getMax() > 0 && enemyHp.getProgress() == enemyHp.getMax());
		// 敵の画像が届くとカウントダウンが満タンに戻るので、それも待つ
		ImageView enemy = activity.findViewById(R.id.imageViewMainChar);
		runUntil(() -> enemy.getDrawable() instanceof BitmapDrawable);
	}

	void launch() throws Exception {
		launch(0, 0);
	}

	/**
	 * Rows 0–4 and columns 0–5; the array must be at least 5 by 6.
	 */
	void setBoard(int[][] drops) {
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 6; j++) {
				board.setDrop(i, j, drops[i][j]);
			}
		}
	}

	/** 行, 列, ドロップ の組を並べて置く */
	void put(int... cells) {
		// The length must be a multiple of 3, or the last partial triple throws
		// ArrayIndexOutOfBoundsException; put(4, 1, 1) sets row 4, column 1 to drop 1.
		for (int i = 0; i < cells.length; i += 3) {
			board.setDrop(cells[i], cells[i + 1], cells[i + 2]);
		}
	}

	void touch(int action, int row, int col) {
		// The cell size is a sixth of the board width and is used on both axes, so cells are taken
		// as square; on a 600 px wide board, row 4 column 2 is touched at (250, 450).
		int w = board.getWidth() / 6;
		long now = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, col * w + w / 2f, row * w + w / 2f, 0));
	}

	/** 指で cells[0] のドロップを持ち、cells の順に動かして離す */
	void drag(int[]... cells) {
		touch(MotionEvent.ACTION_DOWN, cells[0][0], cells[0][1]);
		// The first cell also gets a move, so a one-cell drag picks up and releases in place,
		// which the ten-combo loop uses to end a turn without moving a drop.
		for (int[] cell : cells) {
			touch(MotionEvent.ACTION_MOVE, cell[0], cell[1]);
		}
		int[] last = cells[cells.length - 1];
		touch(MotionEvent.ACTION_UP, last[0], last[1]);
	}

	boolean locked() {
		return activity.findViewById(R.id.linearLayoutLock).getVisibility() == View.VISIBLE;
	}

	/**
	 * Scans all 30 cells; the tests count 100 to see how many cells are marked for clearing.
	 */
	int count(int value) {
		int n = 0;
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 6; j++) {
				n += board.getDrop(i, j) == value ? 1 : 0;
			}
		}
		return n;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	ProgressBar bar(int id) {
		return activity.findViewById(id);
	}

	int playerHp() {
		// Only the text before the first space is parsed as the current HP.
		return Integer.parseInt(text(R.id.textViewPlayerHp).split(" ")[0]);
	}

	int level() {
		// "Lv : 7" becomes 7.
		return Integer.parseInt(text(R.id.textViewEnemyLv).replace("Lv : ", ""));
	}

	View dialogView(int id) {
		return activity.dialog.findViewById(id);
	}

	static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not at its superclasses.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** 敵の攻撃でプレイヤーの HP が 0 になり、GAME OVER のあとリザルトが開くまで進める */
	void playUntilResult() {
		for (int second = 0; activity.dialog == null; second++) {
			// Each pass moves the looper clock one second, and after 2000 passes the assertion
			// fails instead of looping forever.
			assertTrue("no result", second < 2000);
			advance(1000);
		}
	}

	@Test
	public void dragMovesTheDropAlongItsPath() throws Exception {
		launch();
		setBoard(NO_MATCH);
		// Row 0 of NO_MATCH starts 2, 3, 4; carrying the 2 from column 0 to column 2 shifts the 3
		// and 4 one step left, giving 3, 4, 2, 5, 2, 3 with no run of three.
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_MOVE, 0, 1);
		touch(MotionEvent.ACTION_MOVE, 0, 2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewDrop).getVisibility());
		touch(MotionEvent.ACTION_UP, 0, 2);
		assertEquals(3, board.getDrop(0, 0));
		assertEquals(4, board.getDrop(0, 1));
		assertEquals(2, board.getDrop(0, 2));
		assertEquals(View.GONE, activity.findViewById(R.id.imageViewDrop).getVisibility());
		// 消えるものがなければすぐにロックが外れる
		assertFalse(locked());
	}

	@Test
	public void comboClearsRefillsAndDamagesTheEnemy() throws Exception {
		launch();
		setBoard(NO_MATCH);
		// Row 4 becomes 1, 1, 4, 1, 3, 5; dragging the 1 in column 3 into column 2 lines up three
		// 1s in columns 0–2.
		board.setDrop(4, 1, 1);
		int enemyHpMax = bar(R.id.progressBarEnemyHp).getMax();
		drag(new int[] {4, 3}, new int[] {4, 2});
		assertTrue(locked());
		advance(100);
		assertEquals("1コンボ！", text(R.id.textViewCombo));
		assertEquals(3, count(100));
		advance(500);
		assertEquals(0, count(100));
		runUntil(() -> !locked());
		// Refilled drops may cascade into more combos, so the combo count is read from the label
		// instead of assumed to be one.
		int combos = Integer.parseInt(text(R.id.textViewCombo).replace("コンボ！", ""));
		int damage = Integer.parseInt(text(R.id.textViewEnemyDamage));
		assertEquals(activity.getEnemyDamage(combos), damage);
		// The bar falls 10 every 3 ms, so a damage of 140 needs 42 ms; the extra 100 ms is margin.
		advance(damage / 10 * 3 + 100);
		if (damage < enemyHpMax) {
			// Only whole tens are removed: with a max of 840 and a damage of 145, the bar ends at
			// 840 − 140 = 700.
			assertEquals(enemyHpMax - damage / 10 * 10, bar(R.id.progressBarEnemyHp).getProgress());
		} else {
			// A damage at or above the max defeats the enemy, so only a score is checked.
			assertTrue(activity.score > 0);
		}
	}

	@Test
	public void enemiesLoadAttackAndFallInTurn() throws Exception {
		launch();
		int level = level();
		// Request 0 is a background image and request 1 the enemy image named after its level.
		assertTrue(server.requests().get(0).matches(".*/images/(sougen|mori|kouya)\\d+\\.png"));
		assertTrue(server.requests().get(1).endsWith("/images/" + level + ".png"));
		// A level-3 enemy has 3 × 120 = 360 HP.
		assertEquals(level * 120, bar(R.id.progressBarEnemyHp).getMax());

		// 50 カウントで敵の攻撃
		advance(5100);
		// After 5100 ms the 50th count has passed; at level 3 the label then reads -27.
		assertEquals("-" + level * 9, text(R.id.textViewPlayerDamage));

		// 倒すと得点が入り、消えたあと次の敵を読み込む
		int[][] tenCombos = {{1, 1, 1, 2, 2, 2}, {3, 3, 3, 4, 4, 4}, {1, 1, 1, 2, 2, 2}, {3, 3, 3, 4, 4, 4}, {5, 5, 5, 1, 1, 1}};
		// Every row holds two runs of three, so one turn gives ten combos; turns repeat until the
		// score reaches the level.
		while (activity.score < level) {
			setBoard(tenCombos);
			drag(new int[] {0, 0});
			runUntil(() -> !locked());
			// 敵の HP が 3 ms に 10 ずつ減り終わり、得点が入るまで (次の手はそのあと)
			advance(Integer.parseInt(text(R.id.textViewEnemyDamage)) / 10 * 3 + 300);
		}
		// Request 3 must be the image of the next enemy, named after the level shown once the
		// previous one fell.
		runUntil(() -> server.requests().size() >= 4);
		assertTrue(server.requests().get(3).endsWith("/images/" + level() + ".png"));

		// 132 体すべてで 1 周し、敵の攻撃が強くなる
		int attack = activity.getPlayerDamage();
		// Resetting the order and drawing 132 times must give 132 distinct indexes, one round over
		// every enemy; the attack then becomes attack / 9 * 10, so 27 becomes 30.
		activity.setEnemyIndexes();
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 132; i++) {
			seen.add(activity.getEnemyIndex());
		}
		assertEquals(132, seen.size());
		assertEquals(attack / 9 * 10, activity.getPlayerDamage());
	}

	@Test
	public void countdownWaitsWhileTheBattleIsHidden() throws Exception {
		launch();
		ProgressBar time = bar(R.id.progressBarEnemyTime);
		controller.pause();
		int paused = time.getProgress();
		// 6000 ms is past the 5100 ms at which the first attack lands, so the empty damage label
		// shows that no attack came while paused.
		advance(6000);
		assertEquals(paused, time.getProgress());
		assertEquals("", text(R.id.textViewPlayerDamage));
		controller.resume();
		advance(1000);
		assertTrue(time.getProgress() < paused);

		// 終わった画面は、カウントダウンもそのバーも残さない
		controller.pause().stop().destroy();
		// destroy must remove every what-0 message from the timer handler, or the countdown would
		// keep ticking for a finished activity.
		assertFalse(((android.os.Handler) activity.timerHandler).hasMessages(0));
		Field bar = MainActivity.class.getDeclaredField("progressBarEnemyTime");
		bar.setAccessible(true);
		// get(null) reads the field as static; it must be cleared on destroy so the old bar is not
		// held.
		assertEquals(null, bar.get(null));
	}

	@Test
	public void gameOverKeepsTheHighScoreAndOpensTheResult() throws Exception {
		launch();
		// 120 beats the 50 passed in launch, so the high score must rise to 120 and appear as both
		// score and hscore in the result URL.
		activity.score = 120;
		playUntilResult();
		assertEquals(0, playerHp());
		assertEquals(120, activity.highScore);
		// The result dialog has no close button, unlike the menu dialog.
		assertEquals(View.GONE, dialogView(R.id.buttonCloseMenu).getVisibility());
		String result = shadowOf((android.webkit.WebView) dialogView(R.id.webViewResult)).getLastLoadedUrl();
		assertTrue(result, result.endsWith("/game/result2.php?game_id=1&lang=en&end=1&spid=spid1&score=120&hscore=120"));
		runUntil(() -> requested("high_score.php"));
	}

	@Test
	public void gameOverBannerShowsAnInterstitialFirst() throws Exception {
		// gameOverBanner 1 makes an interstitial come before the result.
		launch(1, 0);
		playUntilResult();
		// スタンドインの広告はすぐ閉じ、閉じるボタンのないリザルトになる
		assertEquals(View.GONE, dialogView(R.id.buttonCloseMenu).getVisibility());
		// 広告が届かなくても、リザルトは開く
		com.google.android.gms.ads.InterstitialAd.noFill = true;
		// noFill is static; ServerTest resets it before each test.
		launch(1, 0);
		playUntilResult();
		assertEquals(View.GONE, dialogView(R.id.buttonCloseMenu).getVisibility());
	}

	@Test
	public void menuStopsTheCountdownUntilClosedAndUploadsTheHighScore() throws Exception {
		launch();
		ProgressBar time = bar(R.id.progressBarEnemyTime);
		// Opening the menu must freeze the countdown bar.
		withText(activity, "Menu").performClick();
		assertEquals(View.VISIBLE, dialogView(R.id.buttonCloseMenu).getVisibility());
		int stopped = time.getProgress();
		advance(1000);
		assertEquals(stopped, time.getProgress());
		// high_score.php の param をスタンドインが解くと、json.php にハイスコアが出る
		runUntil(() -> requested("high_score.php"));
		// The uploaded high score is still the 50 passed in launch.
		String json = Util.sendRequest("http://game-site.example/app/game/json.php?spid=spid1");
		assertTrue(json, json.contains("\"highScore\": 50"));

		dialogView(R.id.buttonCloseMenu).performClick();
		advance(1000);
		// Closing the menu must restart the countdown.
		assertTrue(time.getProgress() < stopped);
	}


	@Test
	public void resultActions() throws Exception {
		launch();
		withText(activity, "Menu").performClick();
		// シェア: アプリがなければエラー、あれば開く
		dialogView(R.id.textViewMenuShare).performClick();
		assertEquals(View.VISIBLE, dialogView(R.id.linearLayoutShare).getVisibility());
		dialogView(R.id.imageViewShareTw).performClick();
		assertEquals(activity.getString(R.string.share_error_tw), ((TextView) dialogView(R.id.textViewShareError)).getText().toString());
		dialogView(R.id.imageViewShareFb).performClick();
		assertEquals(activity.getString(R.string.share_error_fb), ((TextView) dialogView(R.id.textViewShareError)).getText().toString());
		android.content.pm.PackageInfo line = new android.content.pm.PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(activity.getPackageManager()).installPackage(line);
		dialogView(R.id.imageViewShareLine).performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("line://msg/text/"));
		dialogView(R.id.imageViewShareClose).performClick();
		assertEquals(View.GONE, dialogView(R.id.linearLayoutShare).getVisibility());
		assertEquals("", ((TextView) dialogView(R.id.textViewShareError)).getText().toString());
		// レビュー
		dialogView(R.id.textViewMenuPostReview).performClick();
		assertEquals(Uri.parse("market://details?id=jp.peldavio.puzzle"), shadowOf(activity).getNextStartedActivity().getData());
		// リトライ: 得点を戻し、回復し、次の敵を読み込んでロックを外す
		activity.score = 30;
		dialogView(R.id.textViewMenuRetry).performClick();
		// Four image requests in all: two from launch and two more after the retry.
		runUntil(() -> server.requests().stream().filter(url -> url.contains("/images/")).count() == 4);
		assertEquals(0, activity.score);
		assertFalse(locked());
		// タイトルへ
		advance(1000);
		withText(activity, "Menu").performClick();
		dialogView(R.id.textViewMenuBackTitle).performClick();
		// Back to title starts BaseActivity with the showIndex action and finishes the battle.
		Intent title = shadowOf(activity).getNextStartedActivity();
		assertEquals("showIndex", title.getAction());
		assertEquals(BaseActivity.class.getName(), title.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void retryAfterAGameOverInAComboDrawsTheBoard() throws Exception {
		launch();
		setBoard(NO_MATCH);
		put(4, 0, 1,  4, 1, 1,  4, 2, 1,  0, 0, 3,  0, 1, 3,  0, 2, 3);
		// Rows 4 and 0 each hold a run of three, so checkDelete must report matches and start
		// clearing.
		assertTrue(activity.checkDelete());
		advance(100);
		// 1 つ目のコンボを消している間に、敵の攻撃で HP が 0 になる
		Field playerHp = MainActivity.class.getDeclaredField("playerHp");
		playerHp.setAccessible(true);
		// HP is forced to 0 while the first combo is still being cleared, so the game ends in the
		// middle of a turn.
		playerHp.setInt(activity, 0);
		activity.showGameOver();
		playUntilResult();
		dialogView(R.id.textViewMenuRetry).performClick();
		// 端末のサーフェスの代わりに描く
		board.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(60, 50, android.graphics.Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void resultMenuUnderTheAdScrollsWhollyOntoTheScreen() throws Exception {
		resultBanner = 2;
		for (String orientation : new String[] {"port", "land"}) {
			// setQualifiers applies to the next launch, so each pass builds a fresh activity in
			// that orientation.
			RuntimeEnvironment.setQualifiers(orientation);
			launch();
			withText(activity, "Menu").performClick();
			advance(100);
			View window = activity.dialog.getWindow().getDecorView();
			for (int id : new int[] {R.id.textViewMenuRetry, R.id.textViewMenuBackTitle, R.id.textViewMenuShare, R.id.textViewMenuPostReview, R.id.buttonCloseMenu}) {
				View control = dialogView(id);
				int width = control.getWidth(), height = control.getHeight();
				// Measuring at the laid-out width with an unbounded height must give the laid-out
				// height, so no control has been squeezed.
				control.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				assertEquals(control.getMeasuredHeight(), height);
				// After the scroll request, each control must lie wholly inside the dialog window.
				control.requestRectangleOnScreen(new Rect(0, 0, width, height), true);
				int[] at = new int[2];
				control.getLocationInWindow(at);
				String where = orientation + " " + activity.getResources().getResourceEntryName(id) + " at " + at[0] + "," + at[1];
				assertTrue(where, at[0] >= 0 && at[1] >= 0 && at[0] + width <= window.getWidth() && at[1] + height <= window.getHeight());
			}
		}
	}

	@Test
	public void backKeyAsksBeforeClosing() throws Exception {
		// endNextBanner 1 sets the interstitial for closing.
		launch(0, 1);
		ProgressBar time = bar(R.id.progressBarEnemyTime);
		// Back opens the close dialog, which must stop the countdown and upload the high score.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		int stopped = time.getProgress();
		advance(1000);
		assertEquals(stopped, time.getProgress());
		runUntil(() -> requested("high_score.php"));
		dialogView(R.id.buttonCancel).performClick();
		advance(1000);
		assertTrue(time.getProgress() < stopped);
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialogView(R.id.buttonClose).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void soundFollowsTheSettings() throws Exception {
		launch();
		// The sound object's bgm and se fields are private and are read by reflection.
		MediaPlayer bgm = (MediaPlayer) field(activity.sound, "bgm");
		runUntil(bgm::isPlaying);
		SoundPool se = (SoundPool) field(activity.sound, "se");
		setBoard(NO_MATCH);
		drag(new int[] {0, 0}, new int[] {0, 1});
		assertTrue(shadowOf(se).wasResourcePlayed(R.raw.pzb_move1));
		controller.pause();
		assertFalse(bgm.isPlaying());
		controller.resume();
		runUntil(bgm::isPlaying);

		// With both sound settings off, a new launch must play neither music nor the move sound.
		config().edit().putBoolean("configBgm", false).putBoolean("configSe", false).commit();
		launch();
		MediaPlayer silentBgm = (MediaPlayer) field(activity.sound, "bgm");
		SoundPool silentSe = (SoundPool) field(activity.sound, "se");
		setBoard(NO_MATCH);
		drag(new int[] {0, 0}, new int[] {0, 1});
		advance(1000);
		assertFalse(silentBgm.isPlaying());
		assertFalse(shadowOf(silentSe).wasResourcePlayed(R.raw.pzb_move1));
	}

	@Test
	public void joinedRunsCountAsOneCombo() throws Exception {
		launch();
		setBoard(NO_MATCH);
		// 下の行の 1,1,1 と、その真ん中から上への 1,1 で T 字になる
		put(4, 1, 1,  4, 2, 1,  3, 1, 1,  2, 1, 1,  4, 3, 2);
		assertTrue(activity.checkDelete());
		advance(100);
		assertEquals(5, count(100));
		advance(300);
		assertEquals("1コンボ！", text(R.id.textViewCombo));
		advance(200);
		assertEquals(0, count(100));
	}

	@Test
	public void clearedRowsCascade() throws Exception {
		launch();
		setBoard(NO_MATCH);
		// 4,4 が落ちてきて下の行の 4 と並ぶ
		put(4, 1, 1,  4, 2, 1,  4, 3, 4,  3, 1, 4,  3, 2, 4,  3, 3, 2);
		assertTrue(activity.checkDelete());
		advance(900);
		assertEquals("2コンボ！", text(R.id.textViewCombo));
	}

	@Test
	public void heartCombosHealATenth() throws Exception {
		launch();
		// 敵の攻撃を 1 回受けてから
		runUntil(() -> text(R.id.textViewPlayerDamage).length() > 0);
		advance(1000);
		int hurt = playerHp();
		setBoard(NO_MATCH);
		// Drop 0 goes in columns 0, 1 and 3 of row 4; dragging column 3 into column 2 completes
		// the run.
		put(4, 0, 0,  4, 1, 0,  4, 3, 0);
		drag(new int[] {4, 3}, new int[] {4, 2});
		runUntil(() -> !locked());
		advance(1000);
		int healed = playerHp() - hurt;
		// Either HP is back at its 3000 cap, or the gain is a positive multiple of 300, a tenth of
		// 3000.
		assertTrue(healed + " after " + hurt, playerHp() == 3000 || healed > 0 && healed % 300 == 0);
	}

	@Test
	public void longerRunsRaiseTheDamage() throws Exception {
		launch();
		setBoard(NO_MATCH);
		// 4 つの 1 と 3 つの 3: 2 コンボ 7 ドロップ
		put(4, 0, 1,  4, 1, 1,  4, 2, 1,  4, 3, 1,  0, 0, 3,  0, 1, 3,  0, 2, 3,  0, 3, 4);
		assertTrue(activity.checkDelete());
		advance(100);
		// The first cleared run shows 140, and the total after both runs is 440.
		assertEquals("140", text(R.id.textViewEnemyDamage));
		advance(500);
		assertEquals("440", text(R.id.textViewEnemyDamage));
	}
}
