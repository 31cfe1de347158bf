/*
 * 広告のスタンドイン (stand-in): 広告リクエスト。中身は持たない。
 */
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
