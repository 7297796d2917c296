// 代替実装（スタンドイン）: Google Analytics v3（libGoogleAnalyticsServices）の com.google.analytics.tracking.android.EasyTracker の代わり。
// 何も送信しない。
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * アプリ共通のトラッカー
 */
public class EasyTracker extends Tracker {
	private static EasyTracker sInstance;

	/**
	 * アプリ共通のトラッカーを取得する
	 * @param context コンテキスト
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			// The context is ignored; the library reads its settings from it.
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	/**
	 * Activity の開始を知らせる（代替実装なので何もしない）
	 */
	public void activityStart(Activity activity) {
	}

	/**
	 * Activity の停止を知らせる（代替実装なので何もしない）
	 */
	public void activityStop(Activity activity) {
	}
}
