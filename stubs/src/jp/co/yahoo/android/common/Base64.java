// 代替実装（スタンドイン）: jp.co.yahoo.android.common.Base64（iharder Base64 2.3.x の API）の代わり。
// 配布されていないライブラリなので、アプリが使うメンバだけを android.util.Base64 に委ねて実装する。
package jp.co.yahoo.android.common;

import java.io.IOException;

/**
 * Base64 の符号化・復号（呼び出し側が使うメンバのみ）
 */
public class Base64 {
	/**
	 * Base64 文字列を復号する（パディング付きの標準 Base64。空白・改行は読み飛ばす）
	 * @param s Base64 文字列
	 * @return 復号したバイト列
	 * @throws IOException Base64 として不正な場合
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			// Unlike iharder, gzip-compressed input is returned still compressed.
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * バイト列を Base64 文字列（改行なし、パディング付き）に符号化する
	 * @param b バイト列
	 * @return Base64 文字列
	 */
	public static String encodeBytes(byte[] b) {
		return android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP);
	}
}
