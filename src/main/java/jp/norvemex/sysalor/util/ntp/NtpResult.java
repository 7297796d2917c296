package jp.norvemex.sysalor.util.ntp;

/**
 * NTP での時刻取得の結果
 */
public class NtpResult {
	/** 取得できたか */
	private boolean mSuccess;
	/** NTP で求めた現在時刻（ミリ秒） */
	private long mNtpTime;
	/** mNtpTime を求めた時点の SystemClock.elapsedRealtime() */
	private long mNtpTimeReference;
	/** 問い合わせの往復時間（ミリ秒） */
	private long mRoundTripTime;

	/**
	 * 取得失敗の結果
	 */
	public NtpResult() {
	}

	/**
	 * 取得成功の結果
	 */
	public NtpResult(long ntpTime, long ntpTimeReference, long roundTripTime) {
		mSuccess = true;
		mNtpTime = ntpTime;
		mNtpTimeReference = ntpTimeReference;
		mRoundTripTime = roundTripTime;
	}
}
