/*
 * Before MainApplication.onCreate runs, it calls the private static reset method of
 * com.parse.ParsePlugins by reflection; if the lookup or the call fails, an IllegalStateException
 * stops setup.
 */
package jp.norvemex.sysalor;

import java.lang.reflect.Method;

/**
 * テスト用のアプリケーション(Robolectric がテストごとに MainApplication の代わりに作る)。
 * 同じプロセスで何度も作られるため、前のテストでの Parse の初期化を片付けてから起動する。
 */
public class TestMainApplication extends MainApplication {

	@Override
	public void onCreate() {
		try {
			Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
			reset.setAccessible(true);
			reset.invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
