/*
 * Launches the app through AppHost.launch from MainActivity and checks where startup ends. A fresh
 * install ends on BookshelfLoginActivity with mServiceEndFlg set and the end button shown. A saved
 * login ends on the shelf at PAGE 3 with BookshelfDownloadedFragment. prepareDevice(false) keeps
 * MainActivity on screen showing ErrorMsg_2006.
 */
package jp.norvemex.sysalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * アプリの起動(MainActivity)
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		// Only the server starts here; each test chooses its own device state with prepareDevice.
		AppHost.startServer();
	}

	@Test
	public void freshInstallEndsOnLoginInServiceEndedMode() throws Exception {
		AppHost.prepareDevice(true);
		Activity screen = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(screen instanceof BookshelfLoginActivity);
		assertTrue(MainApplication.mServiceEndFlg);
		assertTrue(screen.findViewById(jp.norvemex.sysalor.bookshelf.R.id.endButton).isShown());
	}

	@Test
	public void savedLoginOpensDownloadedPage() throws Exception {
		AppHost.prepareDevice(true);
		// The login is saved after prepareDevice and before launch, so MainActivity finds it at
		// startup.
		AppHost.saveLogin("D0000001", "SESSION-TARO-FIXED", "US-taro", "2");
		Activity screen = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(screen instanceof BookshelfFragmentActivity);
		assertEquals(3, screen.getIntent().getIntExtra("PAGE", 0));
		assertTrue(((FragmentActivity) screen).getSupportFragmentManager()
				.findFragmentByTag("BookshelfDownloadedFragment") instanceof BookshelfDownloadedFragment);
	}

	@Test
	public void autoTimeOffIsRefused() throws Exception {
		AppHost.prepareDevice(false);
		Activity screen = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(screen instanceof MainActivity);
		assertTrue(AppHost.describe(screen).contains(screen.getString(jp.norvemex.sysalor.bookshelf.R.string.ErrorMsg_2006)));
	}
}
