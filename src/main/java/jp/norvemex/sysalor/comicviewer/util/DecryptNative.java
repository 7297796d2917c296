package jp.norvemex.sysalor.comicviewer.util;

public class DecryptNative {
	/**
	 * ネイティブ実装のBase64エンコード。
	 * 結果の文字列中の before の文字を after の文字に置き換えて返す。
	 * @return encoded string
	 * @throws Exception
	 */
	public String encodeBase64with(byte[] data, byte[] before, byte[] after) throws Exception {
		try {
			// Any exception from the native side reaches the caller unchanged.
			return encode_base64with(data,before,after);
		} catch (Exception e) {
			throw e;
		}
	}

	static {
		// The crypto library is loaded before DecryptNative. If either load fails, an
		// UnsatisfiedLinkError is thrown during class initialization and this class cannot be
		// used.
		System.loadLibrary("crypto");
		System.loadLibrary("DecryptNative");
	}

	private native String encode_base64with(byte[] data, byte[] before, byte[] after);

	/**
	 * ネイティブ実装のBase64エンコード。
	 * @return encoded byte array
	 * @throws Exception
	 */
	public byte[] encodeBase64(byte[] keyData) throws Exception {
		try {
			return encode_base64(keyData);
		} catch (Exception e) {
			throw e;
		}
	}

    private native byte[] encode_base64(byte[] keyData);

	/**
	 * ネイティブ実装のAES復号。
	 * @return decrypted byte array
	 * @throws Exception
	 */
	public byte[] decryptAes(byte[] iv,byte[] keyData,byte[] hexkeyData) throws Exception {
		// The native call takes the key first and the IV second, the reverse of this method's
		// parameters. The third argument is passed on as the encrypted data.
		try {
			return decrypt_native(keyData,iv,hexkeyData);
		} catch (Exception e) {
			throw e;
		}
	}
    private native byte[] decrypt_native(byte[] keyData, byte[] ivData, byte[] encryptedData);
}
