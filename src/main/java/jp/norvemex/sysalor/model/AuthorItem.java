package jp.norvemex.sysalor.model;

/**
 * 本棚 API の書籍の著者（&lt;author&gt;）
 */
public class AuthorItem {
	private String mName;
	private String mKana;

	/**
	 * 著者名を取得する
	 */
	public String getName() {
		return this.mName;
	}

	/**
	 * 著者名を設定する
	 * @param name
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * 著者名のカナを取得する
	 */
	public String getKana() {
		return this.mKana;
	}

	/**
	 * 著者名のカナを設定する
	 * @param kana
	 */
	public void setKana(String kana) {
		this.mKana = kana;
	}
}
