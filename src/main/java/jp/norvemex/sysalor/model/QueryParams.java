/*
 * Turns a URL-scheme query string into checked, typed launch parameters. setUrlSchema splits the
 * string into a key/value table. ValidateParameter then reads the keys u, l, s, c, t, p and r from
 * that table, checks formats, ranges and cross-key rules, and stores the results in fields,
 * throwing CustomException with a message on the first failure. Validation also inspects the
 * stored login info file and may delete it when the shop ID changes. clearAll resets both the
 * table and the fields.
 */
package jp.norvemex.sysalor.model;

import java.io.File;
import java.util.Hashtable;

import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.FileIO;

public class QueryParams {
	/**
	 * A later duplicate key overwrites an earlier one, and pairs accumulate across setUrlSchema
	 * calls until clearAll.
	 */
	private Hashtable<String, String> mQueryString = new Hashtable<String, String>();
	private String mUrlSchemaId;
	private Integer mUrlSchemaMode;
	private String mShopId;
	private String mGoodsId;
	private Integer mPackageType;
	private String mPackageTypeId;
	private Integer mAgeLimit;

	public Hashtable<String, String> getQueryString() {
		return mQueryString;
	}

	public void clearAll() {
		// A new table is created rather than cleared, so a table obtained earlier from
		// getQueryString keeps its old entries.
		mQueryString = new Hashtable<String, String>();
		mUrlSchemaId = null;
		mUrlSchemaMode = null;
		mShopId = null;
		mGoodsId = null;
		mPackageType = null;
		mPackageTypeId = null;
		mAgeLimit = null;
	}

	public String getUrlSchemaId() {
		return mUrlSchemaId;
	}
	public Integer getUrlSchemaMode() {
		return mUrlSchemaMode;
	}
	public String getShopId() {
		return mShopId;
	}
	public String getGoodsId() {
		return mGoodsId;
	}
	public Integer getPackageType() {
		return mPackageType;
	}
	public String getPackageTypeId() {
		return mPackageTypeId;
	}
	public Integer getAgeLimit() {
		return mAgeLimit;
	}

	public void setUrlSchema(String urlshema) {

		if ((urlshema != null) && (urlshema != "")) {
			// E.g. "u=ab&l=1&x&k=&a=b=c" stores only u and l: a piece must split into exactly two
			// parts, and split drops the trailing empty part of "k=".
			String[] params = urlshema.split("&");
			for (String param : params) {
				if (param.split("=").length == 2) {
					String key = param.split("=")[0];
					String value = param.split("=")[1];
					mQueryString.put(key, value);
				}
			}
		}
	}

	/***** Confirm Query parameters
	 * u 識別記号 String
	 * s 書店ID String
	 * c 商品ID String
	 * l 動作(起動&動作内容) Integer(0から3)
	 * p 定期購読ID String
	 * t 商品区分 Integer (0から4、3定期購読)
	 * r 年齢制限 Integer(0から99)
	 * @throws CustomException ****/
	public void ValidateParameter() throws CustomException {

		Hashtable<String, String> col = getQueryString();

		String u = col.get("u");
		String l = col.get("l");
		String s = col.get("s");
		String c = col.get("c");
		String t = col.get("t");
		String p = col.get("p");
		String r = col.get("r"); // 年齢制限

		// With these defaults l and t are never null afterwards. As a result, the later
		// required-field check fails only on a missing s, mPackageType is always set, and the c/t
		// consistency check depends only on c.
		if (l == null) {
			l = "0";
		}
		if (t == null) {
			t = "0";
		}

		int urlSchemaMode = 0;

		// Fields are cleared first, so a run that throws keeps only the fields set before the
		// failing check.
		mUrlSchemaId = null;
		mUrlSchemaMode = null;
		mShopId = null;
		mGoodsId = null;
		mPackageType = null;
		mPackageTypeId = null;
		mAgeLimit = null;

		// ----- 識別記号 u
		if (u != null) {
			mUrlSchemaId = u;
		}

		// ----- 動作(起動&動作内容) l
		if (l != null) {
			try {
				urlSchemaMode = Integer.parseInt(l);
			} catch (NumberFormatException e) {
				CustomException ex = new CustomException();
				ex.setMessage("起動・動作内容設定時にNumberFormatExceptionが発生しました。l = " + l + "(mGoodsId = " + c + "、mShopId = " + s + ")");
				throw ex;
			}
			if ((urlSchemaMode < 0) || (3 < urlSchemaMode)) {
				CustomException ex = new CustomException();
				ex.setMessage("起動・動作内容設定時に定義外の値が含まれていました。値：urlSchemeMode = " + String.valueOf(urlSchemaMode) + "(mGoodsId = " + c + "、mShopId = " + s + ")");
				throw ex;
			}
			mUrlSchemaMode = urlSchemaMode;
		}

		// ----- 書店ID s
		if (s != null) {
			mShopId = s;

			//check login info
			String shopId;
			// When a login file exists and the shop ID differs from the stored one, the file is
			// deleted if u is absent or t is 1; otherwise validation fails. E.g. stored A with
			// s=B, u=x, t=0 throws, while the same with t=1 deletes the file and continues.
			if (new File(Const.FilePath.getLoginInfo()).exists()) {
				shopId = FileIO.loadShopId();
				//書店IDが異なり、識別記号がないか商品区分が1の場合はログイン情報を削除
				if ((!(mShopId.equals(shopId)) && u == null) || (!(mShopId.equals(shopId)) && t.equals("1")) ) {
					File file = new File(Const.FilePath.getLoginInfo());
					file.delete();
				}
				else if (!mShopId.equals(shopId)) {
					CustomException ex = new CustomException();
					ex.setMessage("指定された書店IDが、既存の書店IDと異なります。渡された書店ID = " + mShopId + "。既存の書店ID = " + shopId);
					throw ex;
				}
			}
		}

		// ----- 商品ID c
		if (c != null) {
			try {
				// c is kept as text but must parse as an int, so "0012" passes while "3000000000"
				// or "12a" fail.
				Integer.parseInt(c);
			} catch (NumberFormatException e) {
				CustomException ex = new CustomException();
				ex.setMessage("商品ID設定時にNumberFormatExceptionがおこりました。値：c = " + c + "(mGoodsId = " + c + "、mShopId = " + s + ")");
				throw ex;
			}
			mGoodsId = c;
		}

		// ----- 商品区分 t
		int packageType = 0;
		if (t != null) {
			try {
				packageType = Integer.parseInt(t);
			} catch (NumberFormatException e) {
				CustomException ex = new CustomException();
				ex.setMessage("商品区分設定時にNumberFormatExceptionが発生しました。t = " + t + "(mGoodsId = " + c + "、mShopId = " + s + ")");
				throw ex;
			}
			if ( (packageType < 0) || (4 < packageType) ) {
				CustomException ex = new CustomException();
				ex.setMessage("商品区分設定時に定義外の値が含まれていました。：packageType = " + String.valueOf(packageType) + "(mGoodsId = " + c + "、mShopId = " + s + ")");
				throw ex;
			}
			mPackageType = packageType;
		}

		// ----- 定期購読ID p
		if (p != null) {
			mPackageTypeId = p;
		}

		// ----- 年齢制限 r
		if (r != null) {
			int iage;
			try {
				iage = Integer.parseInt(r);
			} catch (NumberFormatException e) {
				CustomException ex = new CustomException();
				ex.setMessage("年齢制限設定時にNumberFormatExceptionが発生しました。r = " + r + "(mGoodsId = " + c + "、mShopId = " + s + ")");
				throw ex;
			}
			// Both limits are inclusive: 0 and 99 pass, while 100 and -1 fail.
			if ((iage < 0) || (99 < iage)) {
				CustomException ex = new CustomException();
				ex.setMessage("年齢制限設定時に0～99以外の値がセットされていました。r = " + iage + "(mGoodsId = " + c + "、mShopId = " + s + ")");
				throw ex;
			}
			mAgeLimit = iage;
		}

		// ----- l、sどちらかしかないのは存在すべきではない
		if ( (l == null) || (s == null)) {
			CustomException ex = new CustomException();
			ex.setMessage("必須項目（起動・動作内容と書店ID）が設定されていませんでした。l = " + l + " s = " + s + "(mGoodsId = " + c + "、mShopId = " + s + ")");
			throw ex;
		} else {
			// l was already parsed and range-checked above, so this parse cannot fail.
			urlSchemaMode = Integer.parseInt(l);
		}

		// ----- l部分と、c部分とt部分で整合性を判定
		if ( (urlSchemaMode != 0) && ((c == null) || (t == null)) ){
			// Modes 1 to 3 need a goods ID; e.g. l=2 without c fails here, while l=0 needs none.
			CustomException ex = new CustomException();
			ex.setMessage("必須項目（起動・動作内容がbookshelf以外の場合は商品IDと商品区分が必須）が設定されていませんでした。c = " + c + " t = " + t + "(mGoodsId = " + c + "、mShopId = " + s + ")");
			throw ex;
		}

		// 商品区分による設定項目のチェック
		packageType = Integer.parseInt(t);
		// p is required only for type 3, whatever the mode; e.g. t=3&l=0 without p fails.
		if (3 == packageType) {
			// 定期購読時のみ
			if (null == p) {
				CustomException ex = new CustomException();
				ex.setMessage("必須項目（商品区分が定期購読の場合は定期購読IDが必須）が設定されていませんでした。p = " + p + "(mGoodsId = " + c + "、mShopId = " + s + ")");
				throw ex;
			}
		}
		// ある商品区分では、起動後の振る舞いが制限される
		// 無料コンテンツ
		if (1 == packageType && (urlSchemaMode == 1 || urlSchemaMode == 2)) {
			// Types 1 and 4 allow only modes 0 and 3; e.g. t=1&l=2 or t=4&l=1 is rejected.
			CustomException ex = new CustomException();
			ex.setMessage("無料コンテンツなのに（ダウンロード/プログレッシブ）起動が設定されていました。l = " + l + "(mGoodsId = " + c + "、mShopId = " + s + ")");
			throw ex;
		}
		// オススメコンテンツ
		if (4 == packageType && (urlSchemaMode == 1 || urlSchemaMode == 2)) {
			CustomException ex = new CustomException();
			ex.setMessage("オススメコンテンツなのに（ダウンロード/プログレッシブ）起動が設定されていました。l = " + l + "(mGoodsId = " + c + "、mShopId = " + s + ")");
			throw ex;
		}
	}
}
