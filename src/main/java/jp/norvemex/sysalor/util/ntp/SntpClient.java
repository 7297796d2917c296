package jp.norvemex.sysalor.util.ntp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import android.os.SystemClock;

import org.apache.log4j.Logger;

/**
 * SNTP クライアント（RFC 4330）。NTP サーバーに 1 回問い合わせて現在時刻を求める
 */
public class SntpClient {
	/**
	 * ログクラス
	 */
	private static Logger mLog = Logger.getLogger(SntpClient.class);
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_VERSION = 3;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	private static final int NTP_MODE_BROADCAST = 5;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	/** 1900/1/1 から 1970/1/1 までの秒数 */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	/** 求めた現在時刻（ミリ秒） */
	private long mNtpTime;
	/** mNtpTime を求めた時点の SystemClock.elapsedRealtime() */
	private long mNtpTimeReference;
	/** 往復時間（ミリ秒） */
	private long mRoundTripTime;

	/**
	 * NTP サーバーに時刻を問い合わせる
	 * @param host NTP サーバー
	 * @param timeoutMs 応答待ちのタイムアウト（ミリ秒）
	 * @return 正しい応答が得られたら true
	 */
	public boolean requestTime(String host, int timeoutMs) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);
			ByteBuffer request = ByteBuffer.allocate(NTP_PACKET_SIZE);
			request.put(0, (byte) (NTP_MODE_CLIENT | (NTP_VERSION << 3)));
			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(request, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(new DatagramPacket(request.array(), NTP_PACKET_SIZE, InetAddress.getByName(host), NTP_PORT));

			ByteBuffer response = ByteBuffer.allocate(NTP_PACKET_SIZE);
			DatagramPacket packet = new DatagramPacket(response.array(), NTP_PACKET_SIZE);
			socket.receive(packet);
			long responseTicks = SystemClock.elapsedRealtime();
			long responseTime = requestTime + (responseTicks - requestTicks);

			// 応答の検査（RFC 4330 5 節）: 時計が未同期（LI=3）でなく、サーバーのモードで、階層が 1～15、
			// 送信時刻があり、発信時刻がこちらの送った送信時刻と一致すること
			int leap = (response.get(0) >> 6) & 0x3;
			int mode = response.get(0) & 0x7;
			int stratum = response.get(1) & 0xff;
			if (packet.getLength() < NTP_PACKET_SIZE || leap == 3
					|| (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
					|| stratum < 1 || stratum > 15
					|| response.getLong(TRANSMIT_TIME_OFFSET) == 0
					|| response.getLong(ORIGINATE_TIME_OFFSET) != request.getLong(TRANSMIT_TIME_OFFSET)) {
				mLog.warn("SNTP: 不正な応答 " + host);
				return false;
			}
			long receiveTime = readTimeStamp(response, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(response, TRANSMIT_TIME_OFFSET);
			// 往復時間 d = (T4 - T1) - (T3 - T2)、時刻のずれ t = ((T2 - T1) + (T3 - T4)) / 2
			mRoundTripTime = (responseTicks - requestTicks) - (transmitTime - receiveTime);
			long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
			mNtpTime = responseTime + clockOffset;
			mNtpTimeReference = responseTicks;
			return true;
		} catch (Exception e) {
			mLog.warn("SNTP: 問い合わせ失敗 " + host + " " + e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * 求めた現在時刻（ミリ秒）を取得する
	 */
	public long getNtpTime() {
		return mNtpTime;
	}

	/**
	 * getNtpTime() の時刻を求めた時点の SystemClock.elapsedRealtime() を取得する
	 */
	public long getNtpTimeReference() {
		return mNtpTimeReference;
	}

	/**
	 * 問い合わせの往復時間（ミリ秒）を取得する
	 */
	public long getRoundTripTime() {
		return mRoundTripTime;
	}

	/**
	 * NTP タイムスタンプ（1900 年からの秒 32 ビット + 小数部 32 ビット）を Java の時刻（ミリ秒）で読む
	 */
	private static long readTimeStamp(ByteBuffer buffer, int offset) {
		long seconds = buffer.getInt(offset) & 0xffffffffL;
		long fraction = buffer.getInt(offset + 4) & 0xffffffffL;
		// 最上位ビットが 0 なら 2036/2/7 以降の周期（RFC 4330 3 節）
		if ((seconds & 0x80000000L) == 0) {
			seconds += 0x100000000L;
		}
		return (seconds - OFFSET_1900_TO_1970) * 1000L + fraction * 1000L / 0x100000000L;
	}

	/**
	 * Java の時刻（ミリ秒）を NTP タイムスタンプとして書く。小数部の最下位バイトは乱数にする
	 */
	private static void writeTimeStamp(ByteBuffer buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		buffer.putInt(offset, (int) (seconds + OFFSET_1900_TO_1970));
		buffer.putInt(offset + 4, (int) (milliseconds * 0x100000000L / 1000L));
		buffer.put(offset + 7, (byte) (Math.random() * 255.0));
	}
}
