// 代替実装（スタンドイン）: Google Analytics v3（libGoogleAnalyticsServices）の com.google.analytics.tracking.android.Fields の代わり。
package com.google.analytics.tracking.android;

/**
 * ヒットのパラメータ名（アプリが使うものだけ）
 */
public class Fields {
	/** 画面名 */
	public static final String SCREEN_NAME = "&cd";
}
