/*
 * Runs the app start as a first launch against the test game server and saves a screenshot. It
 * launches BaseActivity from the launcher, and if that opens a browser page, requests the page
 * itself and then feeds a dorakenapp: link through RedirectActivity back into the same running
 * activity. It waits until json.php has been requested and the player line shows text. It then
 * draws the window into target/screen.png and prints every URL the server received.
 */
package jp.peldavio.puzzle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * アプリの起動 (README の start): mvn test -Dtest=AppStart
 * Android がするようにランチャーから BaseActivity を起動し、初回のブラウザの役をして
 * dorakenapp: のリンクを RedirectActivity に渡す。設定とプレイヤー行が読み込まれたら
 * 画面を target/screen.png に保存し、届いたリクエストを表示する。
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ServerTest {

	@Test
	public void start() throws Exception {
		// 以前に名前を登録したプレイヤーとして (プレイヤー行に表示するもの)
		registerName("Player");

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume, so the first-launch browser
		// intent has already been started when it returns.
		ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, launcher).setup();
		BaseActivity activity = controller.get();

		// This is null when the activity started nothing, as on a later launch, and then the
		// browser step is skipped.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		if (browser != null && Intent.ACTION_VIEW.equals(browser.getAction())) {
			// ブラウザ: ページを開き、そのページから dorakenapp: のリンクでアプリに戻る
			Util.sendRequest(browser.getDataString());
			Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("dorakenapp://open"));
			back.addCategory(Intent.CATEGORY_BROWSABLE);
			RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, back).setup().get();
			// newIntent hands the intent that RedirectActivity started to the existing
			// BaseActivity instead of building a second one.
			controller.newIntent(shadowOf(redirect).getNextStartedActivity());
		}

		TextView name = activity.findViewById(R.id.textViewName);
		// Both are required: the request alone does not show that the reply has been applied to
		// the name view.
		runUntil(() -> requested("json.php") && name.getText().length() > 0);

		View root = activity.getWindow().getDecorView();
		// The decor view has been laid out by setup, so its width and height size the bitmap;
		// NATIVE graphics mode makes draw write real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File screen = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(screen)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Requests:");
		server.requests().forEach(url -> System.out.println("  " + url));
		System.out.println("Screen: " + screen);
	}
}
