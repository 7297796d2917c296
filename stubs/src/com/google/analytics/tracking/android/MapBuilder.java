// 代替実装（スタンドイン）: Google Analytics v3（libGoogleAnalyticsServices）の com.google.analytics.tracking.android.MapBuilder の代わり。
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * ヒットのパラメータを組み立てる
 */
public class MapBuilder {
	private final Map<String, String> mMap = new HashMap<String, String>();

	/**
	 * 画面表示（appview）のヒットを作る
	 */
	public static MapBuilder createAppView() {
		MapBuilder builder = new MapBuilder();
		builder.mMap.put("&t", "appview");
		return builder;
	}

	/**
	 * パラメータの Map を返す
	 */
	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
