/*
 * Tests the login screen against the stub server. A correct ID and password save the login and the
 * user key and lead MainActivity to open the shelf. A wrong password shows ErrorMsg_1100 and saves
 * nothing. setUp repeats the start-up work that MainActivity does before it shows the login
 * screen, so BookshelfLoginActivity can be built directly.
 */
package jp.norvemex.sysalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.util.ConfigureLog4J;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.FileIO;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ログイン(新規インストールで、サービス終了の判定より後ろからログイン画面を開く)
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		AppHost.prepareDevice(true);
		MainApplication.mServiceEndFlg = false;
		// MainActivity がログイン画面の前に済ませる起動処理(ログ設定とアプリのディレクトリ)
		ConfigureLog4J.configure();
		// The static logger is assigned here because MainActivity would otherwise assign it during
		// start-up.
		MainActivity.mLog = Logger.getLogger(MainActivity.class);
		FileIO.createOutputDirectory(Const.FilePath.getBaseDirectory());
	}

	/** ショップを選び、IDとパスワードを入れてログインボタンを押す */
	private Activity login(String id, String password) {
		Activity login = Robolectric.buildActivity(BookshelfLoginActivity.class).setup().get();
		((Spinner) login.findViewById(R.id.shopListView)).setSelection(2);
		// Spinner position 2 was selected just above; this zero-length wait runs pending
		// main-thread work so the selection is handled before the fields are filled.
		AppHost.waitFor(() -> true, 0);
		((EditText) login.findViewById(R.id.loginEditText)).setText(id);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	@Test
	public void loginSavesLoginAndOpensShelf() throws Exception {
		Activity login = login("taro@example.com", "password1");
		// Success is detected by the login activity finishing within 10000 ms.
		assertTrue(AppHost.waitFor(login::isFinishing, 10000));
		assertEquals("D0000001", FileIO.loadLoginInfo(login).getDrmServerId());
		// The user key file for D0000001 and shop 2 must exist after login as well.
		assertTrue(new File(Const.FilePath.getUserKey("D0000001", "2")).exists());

		// ログイン画面から戻った MainActivity が本棚を開く。ログイン画面を開いた MainActivity の代わりに、
		// 初期化処理(サービス終了の判定)を走らせないよう時刻の自動設定を切って作った MainActivity に結果を返す
		AppHost.prepareDevice(false);
		// Built with create only while the device setting is off, then the setting is switched
		// back on for the rest of the test.
		Activity main = Robolectric.buildActivity(MainActivity.class).create().get();
		AppHost.prepareDevice(true);
		main.startActivityForResult(new Intent(main, BookshelfLoginActivity.class), MainActivity.LOGIN_REQUEST);
		// Delivering RESULT_OK for the LOGIN_REQUEST started just above makes MainActivity start
		// the shelf activity checked next.
		shadowOf(main).receiveResult(new Intent(main, BookshelfLoginActivity.class), Activity.RESULT_OK, null);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BookshelfFragmentActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsError() throws Exception {
		Activity login = login("taro@example.com", "wrongpass");
		String message = RuntimeEnvironment.getApplication().getString(R.string.ErrorMsg_1100);
		assertTrue(AppHost.waitFor(() -> AppHost.describe(login).contains(message), 10000));
		// No login file may be written when login fails.
		assertFalse(new File(Const.FilePath.getLoginInfo()).exists());
	}
}
