package jp.norvemex.sysalor.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Amazon S3 の認証情報（アプリに同梱した AwsCredentials.properties）を読む
 */
public class AmazonAuthPropertyLoader {
	/**
	 * ログクラス
	 */
	private static Logger mLog = Logger.getLogger(AmazonAuthPropertyLoader.class);
	private static AmazonAuthPropertyLoader sInstance;
	private String mAccessKey;
	private String mSecretKey;

	private AmazonAuthPropertyLoader() {
		try {
			InputStream in = getClass().getResourceAsStream("AwsCredentials.properties");
			try {
				Properties properties = new Properties();
				properties.load(in);
				mAccessKey = properties.getProperty("ACCESS_KEY_ID");
				mSecretKey = properties.getProperty("SECRET_KEY");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			mLog.error("AwsCredentials.properties を読めない: " + e);
		}
	}

	/**
	 * インスタンスを取得する
	 */
	public static synchronized AmazonAuthPropertyLoader getInstance() {
		if (sInstance == null) {
			sInstance = new AmazonAuthPropertyLoader();
		}
		return sInstance;
	}

	/**
	 * アクセスキーを取得する
	 */
	public String getAccessKey() {
		return mAccessKey;
	}

	/**
	 * シークレットキーを取得する
	 */
	public String getSecretKey() {
		return mSecretKey;
	}
}
