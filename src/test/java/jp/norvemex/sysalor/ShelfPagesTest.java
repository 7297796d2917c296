/*
 * Opens BookshelfFragmentActivity straight at a PAGE extra, the way a fresh install does, and
 * drives three shelf pages through their views: the recommended page as a guest, the search page
 * as a saved user, and the recent page filled from a viewer result. Each test first puts a login
 * on MainApplication, either a guest AuthenticateInfo or the one saved by AppHost.saveLogin and
 * read back with FileIO.loadLoginInfo. It then looks up the page fragment by tag and polls its
 * mItems. Book taps go through buy_gridview and end in a viewer intent, whose lunchmode, path and
 * resumeinfo extras the tests check.
 */
package jp.norvemex.sysalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.ViewerMainActivity;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.FileIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * 本棚の「おすすめ」(PAGE 1)、「最近読んだ本」(PAGE 2)、「作品検索」(PAGE 6)のページ。
 * サービス終了の判定(MainActivity)の後ろにあるため、アプリが開くのと同じように
 * BookshelfFragmentActivity を新規インストールの状態で直接開く。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfPagesTest {
	/**
	 * The same member id goes into the saved login and into the expected file paths, so those
	 * paths line up with the logged-in user.
	 */
	private static final String TARO = "D0000001";

	@Before
	public void setUp() throws Exception {
		// 新しいプロセスと同じ状態(static はテストをまたいで残る)
		MainApplication.mServiceEndFlg = false;
		AppHost.startServer();
		// Passes true here; with false, StartTest shows startup refused on MainActivity with
		// ErrorMsg_2006.
		AppHost.prepareDevice(true);
	}

	@After
	public void tearDown() {
		// 出したダイアログを閉じる(Utility のエラーダイアログは static で、開いたままだと次のテストのダイアログが出ない)
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
	}

	@Test
	public void recommendedPageListsRecommendedBooksAndStreamsOne() throws Exception {
		// ゲスト(MainActivity が設定するのと同じ)の最初のページ
		AuthenticateInfo guest = new AuthenticateInfo();
		// The "guest" server id and shop "2" also name the streaming folder checked below through
		// getStmTempDirectory("guest", "2").
		guest.setDrmServerId("guest");
		guest.setShopId("2");
		((MainApplication) RuntimeEnvironment.getApplication()).setLoginInfo(guest);
		FragmentActivity screen = open(1);
		BookshelfBaseFragment page = page(screen, "BookshelfRecommendFragment");
		// mItems is filled later than setup, so the test polls it for up to 10000 instead of
		// reading it at once.
		assertTrue(AppHost.waitFor(() -> page.mItems.size() > 0, 10000));
		// The comparison uses list order, so 200001 must come before 200002 in the page's items.
		assertEquals(Arrays.asList("200001", "200002"), goods(page));
		assertTrue(AppHost.describe(screen).contains("[次回から表示しない]")); // ショップメッセージ

		// 推薦本(packagetype 4)のタップはストリーミング: 鍵と配信情報を取り、DownloadService が
		// ストリーミング用の一時フォルダへ落とし、ビューアをストリーミング(lunchmode 2)で開く
		GridView grid = (GridView) screen.findViewById(R.id.buy_gridview);
		// The grid lays out children after its data arrives, so this wait makes sure there is a
		// child view to pass to performItemClick.
		assertTrue(AppHost.waitFor(() -> grid.getChildCount() > 0, 5000));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(AppHost.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 20000));
		// The recorded intent is copied and later handed to buildActivity, so the viewer itself is
		// started with exactly what the shelf sent.
		Intent viewer = new Intent(shadowOf(screen).getNextStartedActivityForResult().intent);
		assertEquals(2, viewer.getIntExtra("lunchmode", -1));
		// The expected path is the streaming temp folder for guest and shop 2 with the goods id
		// appended, i.e. <stm temp dir>/200001.
		assertEquals(new File(Const.FilePath.getStmTempDirectory("guest", "2"), "200001").getPath(), viewer.getStringExtra("path"));
		Robolectric.buildActivity(ViewerMainActivity.class, viewer).setup();
		// awesomePager is static on ViewerMainActivity, so it refers to the viewer just built; the
		// wait passes once the current page's pageView1 holds a BitmapDrawable.
		View scroll = ViewerMainActivity.awesomePager.getPageScrollView(ViewerMainActivity.awesomePager.getCurrentItem());
		assertTrue(AppHost.waitFor(() -> ((ImageView) scroll.findViewById(R.id.pageView1)).getDrawable() instanceof BitmapDrawable, 10000));
	}

	@Test
	public void readBookAppearsOnRecentPage() throws Exception {
		// Must run before open() so the screen is created with TARO's login already set on
		// MainApplication.
		taro();
		// ダウンロード済みの本(本棚はファイルがあればダウンロード済みとみなす)
		File epub = new File(Const.FilePath.getEpubFile(TARO, "2", "100001", "1.0.0"));
		// mkdirs creates the per-user folders first; the file stays empty because only its
		// presence is used.
		epub.getParentFile().mkdirs();
		epub.createNewFile();
		FragmentActivity screen = open(6);
		BookshelfBaseFragment search = page(screen, "BookshelfSearchFragment");
		search(screen, "sakura");
		assertTrue(AppHost.waitFor(() -> search.mItems.size() > 0, 10000));

		// 本を開き、ビューアが閉じたときの結果(読んだ位置)を返す
		Intent viewer = tap(screen, goods(search).indexOf("100001"));
		// lunchmode 0 is what a downloaded book opens with, compared with 2 for the streamed book
		// in the recommended test.
		assertEquals(0, viewer.getIntExtra("lunchmode", -1));
		Intent result = new Intent();
		result.putExtra("contentId", "100001");
		result.putExtra("resumeinfo", "2.3.rtl");
		// Hands the result to the shelf as if the viewer had closed; the recent page checked next
		// depends on this result having been stored.
		shadowOf(screen).receiveResult(viewer, Activity.RESULT_OK, result);

		// 左のメニューの「最近読んだ本」
		ListView menu = (ListView) screen.findViewById(R.id.menuList);
		// Menu rows are matched by item id 2, the recent page, rather than by position, so the
		// click lands on that row whatever the menu order.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (menu.getAdapter().getItemId(i) == 2) {
				menu.performItemClick(null, i, 2);
			}
		}
		// The condition never holds, so this simply runs out the full 300 limit while the page
		// switch happens.
		AppHost.waitFor(() -> false, 300);
		BookshelfBaseFragment recent = page(screen, "BookshelfRecentFragment");
		assertEquals(Arrays.asList("100001"), goods(recent));
		// Switches to the list layout before checking for the title "Sakura Days", then back to
		// the grid, because tap() reads buy_gridview.
		screen.findViewById(R.id.modeList).performClick();
		AppHost.waitFor(() -> false, 300);
		assertTrue(AppHost.describe(screen).contains("Sakura Days"));
		// 最近読んだ本から開くと、ビューアの結果で保存された位置から
		screen.findViewById(R.id.modeGrid).performClick();
		assertEquals("2.3.rtl", tap(screen, 0).getStringExtra("resumeinfo"));
	}

	@Test
	public void keywordFindsMatchingTitles() throws Exception {
		taro();
		FragmentActivity screen = open(6);
		BookshelfBaseFragment page = page(screen, "BookshelfSearchFragment");
		search(screen, "sakura");
		assertTrue(AppHost.waitFor(() -> page.mItems.size() > 0, 10000));
		// Both matching titles come back with 100002 first; the expected order is the order the
		// page stores.
		assertEquals(Arrays.asList("100002", "100001"), goods(page));
	}

	@Test
	public void emptyKeywordShowsAlert() throws Exception {
		taro();
		FragmentActivity screen = open(6);
		// The keyword is only spaces, and the test expects alert_no_keyword, so a blank keyword is
		// treated the same as an empty one.
		search(screen, "  ");
		AppHost.waitFor(() -> false, 300);
		assertTrue(AppHost.describe(screen).contains(screen.getString(R.string.alert_no_keyword)));
	}

	/** 保存済みのログインを読み込む(MainActivity.autoLogin と同じ) */
	private static void taro() throws Exception {
		AppHost.saveLogin(TARO, "SESSION-TARO-FIXED", "US-taro", "2");
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		// Reading the login back through FileIO.loadLoginInfo means the saved file must round-trip
		// into the AuthenticateInfo the app uses.
		app.setLoginInfo(FileIO.loadLoginInfo(app));
	}

	/** アプリが開くのと同じように本棚の page を開く */
	private static FragmentActivity open(int page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookshelfFragmentActivity.class);
		// PAGE picks the shelf page: 1 is recommended, 2 recent and 6 search, as in the class
		// comment; StartTest shows 3 for the downloaded page.
		intent.putExtra("PAGE", page);
		return Robolectric.buildActivity(BookshelfFragmentActivity.class, intent).setup().get();
	}

	private static BookshelfBaseFragment page(FragmentActivity screen, String tag) {
		// Pages are found by their fragment tag; a tag with no match returns null, and the cast
		// assumes every page is a BookshelfBaseFragment.
		return (BookshelfBaseFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void search(FragmentActivity screen, String keyword) {
		((EditText) screen.findViewById(R.id.searchKeyword)).setText(keyword);
		screen.findViewById(R.id.startSearch).performClick();
	}

	/** グリッドの本をタップし、開かれたビューアの Intent を返す */
	private static Intent tap(FragmentActivity screen, int position) {
		GridView grid = (GridView) screen.findViewById(R.id.buy_gridview);
		// Waits until a child exists at position, because performItemClick is given that child
		// view.
		assertTrue(AppHost.waitFor(() -> grid.getChildCount() > position, 5000));
		grid.performItemClick(grid.getChildAt(position), position, position);
		final Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the intent it pops; getNextStartedActivity
		// removes each start, so a second call would return a later one.
		assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null, 10000));
		// Any start other than the viewer action fails the tap here.
		assertEquals("jp.norvemex.sysalor.comicviewer.COMIC_READ_MAIN", started[0].getAction());
		return started[0];
	}

	private static List<String> goods(BookshelfBaseFragment page) {
		List<String> ids = new ArrayList<String>();
		for (BookManageItem item : page.mItems) {
			ids.add(item.getGoodsId());
		}
		return ids;
	}
}
