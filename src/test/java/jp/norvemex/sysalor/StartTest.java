/*
 * Launches the app under Robolectric, mostly from an ACTION_MAIN intent through AppHost, and
 * checks which screen each device state ends on: fresh install, saved login, prepareDevice given
 * false, a blocked then unblocked folder move, and an unreadable login while offline. setUp calls
 * AppHost.startServer before every test. Each test calls prepareDevice first, then seeds files,
 * preferences or network state before launching.
 */
package jp.norvemex.sysalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import jp.norvemex.sysalor.util.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * アプリの起動(MainActivity)
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
	}

	@Test
	public void freshInstallEndsOnLoginInServiceEndedMode() throws Exception {
		AppHost.prepareDevice(true);
		Activity screen = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(screen instanceof BookshelfLoginActivity);
		// mServiceEndFlg is a static field, so it is read straight off MainApplication rather than
		// from the screen.
		assertTrue(MainApplication.mServiceEndFlg);
		assertTrue(screen.findViewById(jp.norvemex.sysalor.bookshelf.R.id.endButton).isShown());
	}

	@Test
	public void savedLoginOpensDownloadedPage() throws Exception {
		AppHost.prepareDevice(true);
		AppHost.saveLogin("D0000001", "SESSION-TARO-FIXED", "US-taro", "2");
		Activity screen = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(screen instanceof BookshelfFragmentActivity);
		// A missing PAGE extra would give the default 0, so 3 proves the launch set it; the
		// fragment lookup by tag then confirms which page is shown.
		assertEquals(3, screen.getIntent().getIntExtra("PAGE", 0));
		assertTrue(((FragmentActivity) screen).getSupportFragmentManager()
				.findFragmentByTag("BookshelfDownloadedFragment") instanceof BookshelfDownloadedFragment);
	}

	@Test
	public void autoTimeOffIsRefused() throws Exception {
		AppHost.prepareDevice(false);
		Activity screen = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(screen instanceof MainActivity);
		// Only containment is checked: the ErrorMsg_2006 text must appear somewhere in
		// AppHost.describe's output while MainActivity stays the current screen.
		assertTrue(AppHost.describe(screen).contains(screen.getString(jp.norvemex.sysalor.bookshelf.R.string.ErrorMsg_2006)));
	}

	@Test
	public void failedFolderMoveIsNotReportedAfterItSucceeds() throws Exception {
		AppHost.prepareDevice(true);
		// The file's single byte does not matter; only its existence does, and the second launch
		// must remove it.
		File old = new File(Const.FilePath.getOldBaseDirectory() + "/D0000001/2/book/100001-1.0.0.epub");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), new byte[] { 1 });
		// 移行先に同じ名前のファイルがあり、移行に失敗する
		File blocker = new File(Const.FilePath.getBaseDirectory() + "/D0000001");
		// The parent folder is made first because createNewFile throws an IOException when its
		// directory is missing.
		blocker.getParentFile().mkdirs();
		blocker.createNewFile();
		String copyError = RuntimeEnvironment.getApplication().getString(jp.norvemex.sysalor.bookshelf.R.string.ErrorMsg_2005);
		Activity screen = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(AppHost.describe(screen).contains(copyError));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// 同じプロセスで起動し直すと移行は成功し、失敗のダイアログは出ない
		blocker.delete();
		screen = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(screen instanceof BookshelfLoginActivity);
		assertFalse(old.exists());
		// getShownDialogs also returns the first launch's dialog, which was dismissed through its
		// negative button, so only a copy-error dialog that is still showing counts as a failure.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			assertFalse(dialog.isShowing() && message != null && copyError.equals(message.getText().toString()));
		}
	}

	@Test
	public void offlineFailedAutoLoginWaitsForLoginResult() throws Exception {
		AppHost.prepareDevice(true);
		AppHost.saveLogin("D0000001", "SESSION-TARO-FIXED", "US-taro", "2");
		// 保存したログイン情報が読めない(サービス終了は前回の起動で確定済み)、オフライン
		Files.write(new File(Const.FilePath.getLoginInfo()).toPath(), "x".getBytes());
		// commit writes synchronously, so the flag is stored before MainActivity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("isServiceEndFix", true).commit();
		// With no active network set, ConnectivityManager.getActiveNetworkInfo returns null, which
		// is the usual offline signal.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// Built directly rather than through AppHost.launch, so the test keeps MainActivity itself
		// and can check it after the login screen starts.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertTrue(AppHost.next(main, 5000) instanceof BookshelfLoginActivity);
		// ログイン画面の結果を受け取るまで残る
		assertFalse(main.isFinishing());
	}
}
