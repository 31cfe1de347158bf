/*
 * 広告のスタンドイン (stand-in): 本物の広告 SDK はここでは使えないため、
 * アプリが呼ぶ分だけを持つ。広告サイズ (dp) を表すだけのクラス。
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

	final int widthDp, heightDp;

	AdSize(int widthDp, int heightDp) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}
}
