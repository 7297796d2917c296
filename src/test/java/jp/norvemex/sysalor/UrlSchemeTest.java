package jp.norvemex.sysalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.util.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * リンク(imjebook://)や外部アプリからの起動
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UrlSchemeTest {

	private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		AppHost.prepareDevice(true);
		AppHost.saveLogin("D0000001", "SESSION-TARO-FIXED", "US-taro", "2");
	}

	@Test
	public void linkParametersBecomeExecModeAndBook() throws Exception {
		// Traced through the asserts below: c=100002 gives goods id 100002, s=2 gives shop 2, l=1
		// gives exec mode 1 and t=0 gives package type 0, while u=US-taro equals the third value
		// saved in setUp.
		Activity screen = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("imjebook://?u=US-taro&s=2&c=100002&l=1&t=0&r=0")));
		assertEquals(1, app.getExecMode());
		BookManageItem book = app.getExecContentsInfo();
		assertEquals("100002", book.getGoodsId());
		assertEquals("2", book.getShopId());
		assertEquals(0, book.getPackageType());
		// 保存済みのログインと同じ識別記号なので自動ログインして本棚へ(今日の日付ではサービス終了後のダウンロード済みページ)
		assertTrue(screen instanceof BookshelfFragmentActivity);
		assertEquals(3, screen.getIntent().getIntExtra("PAGE", 0));
	}

	/** checkUrlSchema が設定するのと同じ実行モードと本(サービス終了の判定より後ろから本棚を開く) */
	private void execute(String goodsId, int packageType, int execMode) {
		// Set false by hand because this path does not pass through the launch that decides the
		// flag.
		MainApplication.mServiceEndFlg = false;
		BookManageItem book = new BookManageItem();
		book.setShopId("2");
		book.setGoodsId(goodsId);
		book.setPackageType(packageType);
		app.setExecContentsInfo(book);
		app.setExecMode(execMode);
	}

	@Test
	public void downloadModeDownloadsTheBook() throws Exception {
		// With exec mode 1 on shelf page 0, the EPUB for goods 100002 at version 1.0.1 must appear
		// under D0000001 and shop 2 within waitFor's 20000 limit.
		execute("100002", 0, 1);
		AppHost.openShelf(0);
		File epub = new File(Const.FilePath.getEpubFile("D0000001", "2", "100002", "1.0.1"));
		assertTrue(AppHost.waitFor(epub::exists, 20000));
	}

	@Test
	public void readModeDownloadsAndOpensViewer() throws Exception {
		execute("100002", 0, 2);
		Activity shelf = AppHost.openShelf(0).get();
		// peek leaves the intent queued, so the get call on the next line returns that same intent
		// for inspection.
		assertTrue(AppHost.waitFor(() -> shadowOf(shelf).peekNextStartedActivityForResult() != null, 20000));
		Intent viewer = shadowOf(shelf).getNextStartedActivityForResult().intent;
		assertEquals("jp.norvemex.sysalor.comicviewer.COMIC_READ_MAIN", viewer.getAction());
		assertEquals("100002", viewer.getStringExtra("contentId"));
	}

	@Test
	public void freeBookStreamsAsGuest() throws Exception {
		// With the saved login file gone, the app gets a guest AuthenticateInfo that carries only
		// a DrmServerId and a shop id instead.
		new File(Const.FilePath.getLoginInfo()).delete();
		execute("200002", 1, 3);
		AuthenticateInfo guest = new AuthenticateInfo();
		guest.setDrmServerId("guest");
		guest.setShopId("2");
		app.setLoginInfo(guest);
		// Opened on page 1 by building the activity directly, instead of through openShelf(0) as
		// in the other mode tests.
		Intent intent = new Intent(app, BookshelfFragmentActivity.class).putExtra("PAGE", 1);
		Robolectric.buildActivity(BookshelfFragmentActivity.class, intent).setup();
		// ストリーミングの一時ディレクトリに本が届く
		File epub = new File(Const.FilePath.getStmEpubFile("guest", "2", "200002", "1.0.0"));
		assertTrue(AppHost.waitFor(epub::exists, 20000));
	}

	@Test
	public void invalidLinkShowsParameterError() throws Exception {
		// Compared with the first test's link, only r changes, from 0 to 150, and that alone
		// yields ErrorMsg_2000 and the login screen.
		Activity screen = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("imjebook://?u=US-taro&s=2&c=100002&l=1&t=0&r=150")));
		assertEquals(app.getString(R.string.ErrorMsg_2000), ShadowToast.getTextOfLatestToast());
		assertTrue(screen instanceof BookshelfLoginActivity);

		// 数字でない起動モードも同じパラメータエラー
		ShadowToast.reset();
		// This link drops r and sets l to x; the toast reset above ensures this assertion cannot
		// pass on the first toast.
		screen = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("imjebook://?u=US-taro&s=2&c=100002&l=x&t=0")));
		assertEquals(app.getString(R.string.ErrorMsg_2000), ShadowToast.getTextOfLatestToast());
		assertTrue(screen instanceof BookshelfLoginActivity);
	}

	@Test
	public void unreadableSavedLoginAsksForLogin() throws Exception {
		// 保存したログイン情報の書店IDの後ろが読めない(サービス終了は前回の起動で確定済み)
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isServiceEndFix", true).commit();
		// Unlike the single x in StartTest, the first field still reads as 2 and only the later
		// fields are broken.
		Files.write(new File(Const.FilePath.getLoginInfo()).toPath(), "2,x,x,x".getBytes());
		Activity screen = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("imjebook://?u=US-taro&s=2&c=100002&l=1&t=0&r=0")));
		assertTrue(screen instanceof BookshelfLoginActivity);
	}
}
