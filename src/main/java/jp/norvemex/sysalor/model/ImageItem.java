package jp.norvemex.sysalor.model;

/**
 * 本棚 API の書籍の画像（&lt;image&gt;）
 */
public class ImageItem {
	private String mUrl;
	private String mSizeHeight;
	private String mSizeWidth;

	/**
	 * 画像のURLを取得する
	 */
	public String getUrl() {
		return this.mUrl;
	}

	/**
	 * 画像のURLを設定する
	 * @param url
	 */
	public void setUrl(String url) {
		this.mUrl = url;
	}

	/**
	 * 画像の高さを設定する
	 * @param sizeHeight
	 */
	public void setSizeHeight(String sizeHeight) {
		this.mSizeHeight = sizeHeight;
	}

	/**
	 * 画像の幅を設定する
	 * @param sizeWidth
	 */
	public void setSizeWidth(String sizeWidth) {
		this.mSizeWidth = sizeWidth;
	}
}
