/*
 * 広告のスタンドイン (stand-in): 広告のイベントを受け取るリスナー。
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	/** 広告が閉じられたとき */
	public void onAdClosed() {
	}

	/** 広告を読み込めなかったとき (errorCode 3: 配信する広告がない) */
	public void onAdFailedToLoad(int errorCode) {
	}
}
