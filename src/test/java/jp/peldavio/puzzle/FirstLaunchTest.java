package jp.peldavio.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	@Test
	public void firstLaunchOpensTheBrowserPageOnce() {
		BaseActivity first = Robolectric.buildActivity(BaseActivity.class).setup().get();
		Intent browser = shadowOf(first).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		Uri page = browser.getData();
		assertEquals("/app/br_open.php", page.getPath());
		assertEquals(Util.getSerialId(Build.SERIAL), page.getQueryParameter("spid"));
		assertEquals("dorakenapp", page.getQueryParameter("scheme"));
		assertTrue(first.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("launched", false));

		BaseActivity second = Robolectric.buildActivity(BaseActivity.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivity());
	}
}
