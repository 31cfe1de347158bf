/*
 * Sends market: URLs and pages under the host's /lp/ path to another app through an ACTION_VIEW
 * intent, returning true so the WebView skips them; any other URL returns false and loads inside
 * the WebView.
 */
package jp.peldavio.puzzle;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewClientWrapper extends WebViewClient {
	// WebViewでURLが呼び出される場合に呼ばれるメソッド
	// 戻り値 : trueならばアプリケーションがそのURLの読み込みを処理したことを示す
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// marketや/lp/のURLの場合は自前でビューを作らずブラウザ起動させる
		if(url.startsWith("market:") || url.startsWith("http://app-host.example/lp/")){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        view.getContext().startActivity(intent);
	        return true;
		}
		
		// 上記以外の場合はこのビュー内でページ遷移を行う
		return false;
	}
}
