/*
 * Turns a device ID into a fixed hex ID, fetches URLs over HTTP as text or as an image, and
 * converts dip to pixels. sendRequest and getImageBitmap both go through the private get, which
 * reads the whole body into memory. Any non-200 status or I/O error becomes null, so callers get
 * either a result or null and never an exception from the network. The MD5 lookup and UTF-8
 * conversion can only fail if the platform lacks them, so getSerialId turns that failure into an
 * IllegalStateException instead of returning null.
 */
package jp.peldavio.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * 共通処理
 */
public class Util {

	// 端末IDから固定のシリアルIDを作る (MD5の16進文字列)
	public static String getSerialId(String deviceId) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(deviceId.getBytes("UTF-8"))) {
				// For a negative byte, %02x adds 256 before printing, so every byte gives exactly
				// two lowercase digits and the result is always 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// GETで送信し、本文を文字列で返す (失敗時はnull)
	public static String sendRequest(String url) {
		byte[] body = get(url);
		if (body == null) {
			return null;
		}
		try {
			return new String(body, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	// 画像を読み込む (失敗時はnull)
	public static Bitmap getImageBitmap(String url) {
		byte[] body = get(url);
		return body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
	}

	public static int dipToPx(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel: 3 dip at
		// density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
		return (int) (dip * density + 0.5f);
	}

	private static byte[] get(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// The status is checked before the stream is opened, so the body of an error page is
			// never returned; the caller gets null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				// This runs on success, on the early null return and after an IOException, so the
				// connection is released on every path.
				connection.disconnect();
			}
		}
	}
}
