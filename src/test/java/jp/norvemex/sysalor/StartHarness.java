package jp.norvemex.sysalor;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * アプリの起動(README の起動コマンド): 端末の代わりに MainActivity を起動し、
 * 起動が行き着いた画面の内容を表示する。通常のテストには含めない。
 *
 *   mvn -B -q test -Dtest=StartHarness -Dstart=fresh   (新規インストール)
 *   mvn -B -q test -Dtest=StartHarness -Dstart=saved   (ログイン保存済み)
 *   mvn -B -q test -Dtest=StartHarness -Dstart=saved -Dlink='imjebook://?u=US-taro&s=2&c=100002&l=1&t=0'   (リンクから)
 */
@RunWith(RobolectricTestRunner.class)
public class StartHarness {

	@Test
	public void start() throws Exception {
		AppHost.startServer();
		AppHost.prepareDevice(true);
		// With -Dstart=saved, taro's login is saved before launch. Otherwise the device has no
		// saved login.
		if ("saved".equals(System.getProperty("start"))) {
			AppHost.saveLogin("D0000001", "SESSION-TARO-FIXED", "US-taro", "2");
		}
		String link = System.getProperty("link");
		// If -Dlink is given, the app starts as if a link were opened; otherwise as a plain
		// launch.
		Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		System.out.println(AppHost.describe(AppHost.launch(intent)));
	}
}
