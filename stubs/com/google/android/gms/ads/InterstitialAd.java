/*
 * 広告のスタンドイン (stand-in): 全画面広告。loadAd で読み込み済みになり、
 * show() は何も表示せずにそのままリスナーの onAdClosed を呼ぶ。
 * 一度 show() した広告は読み込み済みでなくなる。
 * テストが noFill を true にしている間は広告が届かず、読み込みは onAdFailedToLoad(3) で終わる。
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	/** 配信する広告がない (テストだけが設定する) */
	public static boolean noFill;

	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public AdListener getAdListener() {
		return listener;
	}

	public void loadAd(AdRequest request) {
		loaded = !noFill;
		if (noFill) {
			// 本物と同じく、結果はあとからメインスレッドに届く
			new Handler(Looper.getMainLooper()).post(() -> {
				if (listener != null) {
					listener.onAdFailedToLoad(3);
				}
			});
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		if (listener != null) {
			listener.onAdClosed();
		}
	}
}
