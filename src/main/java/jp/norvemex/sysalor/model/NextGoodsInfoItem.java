/*
 * Mutable holder pairing a next goods ID with its URL; both fields start null and the setters
 * store whatever they are given, with no validation.
 */
package jp.norvemex.sysalor.model;

public class NextGoodsInfoItem {
	private String mNextGoodsId;
	private String mNextGoodsUrl;

	/**
	 * 次の商品IDを取得する
	 */
	public String getNextGoodsId() {
		return this.mNextGoodsId;
	}

	/**
	 * 次の商品IDを設定する
	 * @param nextGoodsId
	 */
	public void setNextGoodsId(String nextGoodsId) {
		this.mNextGoodsId = nextGoodsId;
	}

	/**
	 * 次の商品のURLを取得する
	 */
	public String getNextGoodsUrl() {
		return this.mNextGoodsUrl;
	}

	/**
	 * 次の商品のURLを設定する
	 * @param nextGoodsUrl
	 */
	public void setNextGoodsUrl(String nextGoodsUrl) {
		this.mNextGoodsUrl = nextGoodsUrl;
	}
}
