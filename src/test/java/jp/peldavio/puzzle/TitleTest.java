package jp.peldavio.puzzle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TitleTest extends ServerTest {

	private BaseActivity launch() {
		markLaunched();
		return Robolectric.buildActivity(BaseActivity.class).setup().get();
	}

	@Test
	public void laterLaunchShowsWhatTheSettingsAsk() throws Exception {
		server.setSettings("{\"op_movie\": 0, \"start_banner\": 1, \"end_banner\": 1, \"top_banner\": 1,"
				+ " \"top_banner2\": 1, \"result_banner\": 1, \"start_banner2\": 0, \"game_over_banner\": 0,"
				+ " \"end_next_banner\": 0}");
		BaseActivity activity = launch();
		runUntil(() -> activity.findViewById(R.id.linearLayoutStart).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutIndex).getVisibility());
		WebView start = activity.findViewById(R.id.webViewStart);
		assertEquals(activity.urlStart, shadowOf(start).getLastLoadedUrl());
	}

	@Test
	public void playerLineComesFromJson() throws Exception {
		String spid = Util.getSerialId(Build.SERIAL);
		Util.sendRequest("http://puzzle-app.example/app/game/name.php?spid=" + spid + "&name=Taro");
		BaseActivity activity = launch();
		TextView name = activity.findViewById(R.id.textViewName);
		runUntil(() -> name.getText().length() > 0);
		assertEquals("Taro　High:0", name.getText().toString());
	}
}
