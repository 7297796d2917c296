/*
 * Mutable holder for a shop message text and an associated URL; both start null and the setters
 * store values without checks.
 */
package jp.norvemex.sysalor.model;

public class ShopMessageItem {
	private String mMessageText;
	private String mUrl;

	/**
	 * メッセージテキストを取得する
	 */
	public String getMessageText() {
		return this.mMessageText;
	}

	/**
	 * メッセージテキストを設定する
	 * @param messageText
	 */
	public void setMessageText(String messageText) {
		this.mMessageText = messageText;
	}

	/**
	 * URLを取得
	 */
	public String getUrl() {
		return this.mUrl;
	}

	/**
	 * URLを設定
	 * @param url
	 */
	public void setUrl(String url) {
		this.mUrl = url;
	}
}
