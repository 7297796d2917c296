// 代替実装（スタンドイン）: Google Analytics v3（libGoogleAnalyticsServices）の com.google.analytics.tracking.android.Tracker の代わり。
// 何も送信しない。送るはずだったヒットをログに出すだけ。
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * トラッカー（送信はしない）
 */
public class Tracker {
	/**
	 * ログクラス
	 */
	private static Logger mLog = Logger.getLogger(Tracker.class);
	/** 以降のヒットに付くパラメータ */
	private final Map<String, String> mParams = new HashMap<String, String>();

	/**
	 * 以降のヒットに付くパラメータを設定する
	 * @param key パラメータ名（例: {@link Fields#SCREEN_NAME}）
	 * @param value 値
	 */
	public synchronized void set(String key, String value) {
		mParams.put(key, value);
	}

	/**
	 * ヒットを送る（代替実装なので送信せず、ログに出す）
	 * @param params ヒットのパラメータ
	 */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mParams);
		hit.putAll(params);
		mLog.debug("GA hit (not sent): " + hit);
	}
}
