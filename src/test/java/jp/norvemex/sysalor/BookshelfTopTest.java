package jp.norvemex.sysalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jp.norvemex.sysalor.adapter.BookshelfBaseAdapter;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.GroupManageItem;
import jp.norvemex.sysalor.sqlite.SQLiteManager;
import jp.norvemex.sysalor.util.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 本棚トップ(BookshelfFragmentActivity の PAGE 0、BookshelfTopFragment)と編集(BookshelfTopEditFragment)。
 * ログイン済みの taro(スタンドインのサーバーで 100001〜100005 を所有)の本棚を開く。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookshelfTopTest {

	private static final String USER = "D0000001";
	private static final String SHOP = "2";
	private static final long TIMEOUT = 15000;

	// stubs/data/README.md の taro の本棚の並び
	private static final List<String> BY_PURCHASE_DESC = Arrays.asList("100002", "100005", "100001", "100003", "100004");
	private static final List<String> BY_TITLE = Arrays.asList("100005", "100003", "100004", "100001", "100002");
	private static final List<String> BY_AUTHOR = Arrays.asList("100001", "100002", "100004", "100003", "100005");

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		AppHost.prepareDevice(true);
		// サービス終了日前の端末(終了後は本棚トップを開かない)
		MainApplication.mServiceEndFlg = false;
		// 前のテストのルーパーと共に捨てられた表紙の読み込み待ちを片付ける(プロセスの再起動にあたる)
		Field queue = BookshelfBaseAdapter.class.getDeclaredField("mImageLoadTaskQueue");
		queue.setAccessible(true);
		((Collection<?>) queue.get(null)).clear();
	}

	@Test
	public void loggedInUserSeesBooksInGridAndListInEachSortOrder() throws Exception {
		FragmentActivity shelf = openShelf("SESSION-TARO-FIXED");
		AbsListView grid = shelf.findViewById(R.id.buy_gridview);
		ListView list = shelf.findViewById(R.id.buy_listview);

		awaitShown(grid, BY_PURCHASE_DESC);
		assertTrue(grid.isShown());
		assertEquals(View.GONE, list.getVisibility());
		// 表紙はサーバーの <image><url> から書籍ディレクトリへ落とされ、グリッドに出る
		for (String goodsId : BY_PURCHASE_DESC) {
			File cover = new File(Const.FilePath.getBookDirectory(USER, SHOP), goodsId + ".png");
			assertTrue(cover + " downloaded", AppHost.waitFor(cover::isFile, TIMEOUT));
		}
		assertTrue(AppHost.waitFor(() -> thumbnailsShown(grid) == grid.getChildCount() && grid.getChildCount() > 0, TIMEOUT));
		// 一覧は SQLite にも入る
		SQLiteManager db = new SQLiteManager(shelf, USER);
		for (String goodsId : BY_PURCHASE_DESC) {
			assertTrue(goodsId + " saved", db.isExistDB(SHOP, goodsId, 0));
		}

		sortBy(shelf, R.id.sort_title);
		awaitShown(grid, BY_TITLE);
		sortBy(shelf, R.id.sort_author);
		awaitShown(grid, BY_AUTHOR);
		sortBy(shelf, R.id.sort_title);
		awaitShown(grid, BY_TITLE);
		sortBy(shelf, R.id.sort_title); // 同じボタンをもう一度押すと降順
		awaitShown(grid, reversed(BY_TITLE));

		// 一覧表示(list_row: 書名・巻・著者)
		sortBy(shelf, R.id.modeList);
		assertTrue(list.isShown());
		assertEquals(View.GONE, grid.getVisibility());
		sortBy(shelf, R.id.sort_buy);
		awaitShown(list, BY_PURCHASE_DESC);
		assertTrue(AppHost.waitFor(() -> "Sakura Days".equals(firstRow(list, R.id.Title)), TIMEOUT));
		assertEquals("2", firstRow(list, R.id.Vol));
		assertEquals("Aoki Ken", firstRow(list, R.id.Author));
		sortBy(shelf, R.id.sort_buy); // 購入日の昇順
		awaitShown(list, reversed(BY_PURCHASE_DESC));
		assertTrue(AppHost.waitFor(() -> "Ocean Letters".equals(firstRow(list, R.id.Title)), TIMEOUT));
		assertEquals("Ito Hana", firstRow(list, R.id.Author));
		sortBy(shelf, R.id.sort_author);
		awaitShown(list, BY_AUTHOR);
	}

	/** 1 列 1 行の画面: 1 ページは 3 冊。末尾まで見えると次の 2 冊を読み込む */
	@Test
	@Config(qualifiers = "w160dp-h240dp")
	public void secondPageLoads() throws Exception {
		FragmentActivity shelf = openShelf("SESSION-TARO-FIXED");
		AbsListView grid = shelf.findViewById(R.id.buy_gridview);
		BookshelfTopFragment top = topFragment(shelf);

		assertTrue(AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, TIMEOUT));
		assertEquals(3, top.mGetBookshelfParams.hits);
		grid.setSelection(grid.getAdapter().getCount() - 1);
		awaitShown(grid, BY_PURCHASE_DESC);
		assertEquals(5, top.mTotalResults);
		assertEquals(4, top.mStartIndex);
		assertEquals(2, top.mResults);
	}

	@Test
	public void unknownSessionGoesToLogin() throws Exception {
		FragmentActivity shelf = openShelf("SESSION-NOBODY-KNOWS");
		Activity next = AppHost.next(shelf, TIMEOUT);
		assertTrue(String.valueOf(next), next instanceof BookshelfLoginActivity);
		assertEquals(0, ((AbsListView) shelf.findViewById(R.id.buy_gridview)).getAdapter().getCount());
	}

	@Test
	public void editModePutsSelectedBooksIntoNewGroup() throws Exception {
		FragmentActivity shelf = openShelf("SESSION-TARO-FIXED");
		awaitShown((AbsListView) shelf.findViewById(R.id.buy_gridview), BY_PURCHASE_DESC);

		shelf.findViewById(R.id.edit).performClick();
		AppHost.waitFor(() -> false, 300);
		Fragment edit = shelf.getSupportFragmentManager().findFragmentByTag("BookshelfEditBaseFragment");
		assertTrue(edit instanceof BookshelfTopEditFragment);
		assertEquals(shelf.getString(R.string.m_bookshelf_edit),
				((TextView) shelf.findViewById(R.id.categoryTitle)).getText().toString());
		AbsListView grid = shelf.findViewById(R.id.buy_gridview);
		awaitShown(grid, BY_PURCHASE_DESC);

		// 100002 と 100001 を選ぶ
		checkBox(grid, 0).performClick();
		checkBox(grid, 2).performClick();
		shelf.findViewById(R.id.bottomLeftButton).performClick();
		AppHost.waitFor(() -> false, 300);

		// グループがまだ無いので新しいグループの名前を聞かれる
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shelf.getString(R.string.make_group), shadowOf(nameDialog).getTitle().toString());
		((EditText) shadowOf(nameDialog).getView()).setText("Sakura shelf");
		nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> false, 300);

		// 移動先の一覧: 0 は「新しいグループを作成」、1 が作ったグループ
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sakura shelf", shadowOf(groups).getItems()[1].toString());
		shadowOf(groups).clickOnItem(1);
		AppHost.waitFor(() -> false, 300);
		assertEquals(shelf.getString(R.string.success_add_favorite),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		SQLiteManager db = new SQLiteManager(shelf, USER);
		GroupManageItem group = null;
		for (GroupManageItem g : db.getGroupList()) {
			if (g.getGroupName().equals("Sakura shelf")) {
				group = g;
			}
		}
		assertNotNull(group);
		List<String> inGroup = new ArrayList<String>();
		for (BookManageItem item : db.getEachGroupItemsSortTitle(group.getGroupId(), 1)) {
			inGroup.add(item.getGoodsId());
		}
		assertEquals(Arrays.asList("100001", "100002"), inGroup);
		// 選択は解除される
		assertTrue(!checkBox(grid, 0).isChecked() && !checkBox(grid, 2).isChecked());

		// 戻るボタンで本棚トップに戻る
		shelf.findViewById(R.id.topLeftButton).performClick();
		AppHost.waitFor(() -> false, 300);
		assertTrue(topFragment(shelf).isVisible());
		awaitShown((AbsListView) shelf.findViewById(R.id.buy_gridview), BY_PURCHASE_DESC);
	}

	@Test
	public void leftMenuOpensOtherPages() throws Exception {
		FragmentActivity shelf = openShelf("SESSION-TARO-FIXED");
		awaitShown((AbsListView) shelf.findViewById(R.id.buy_gridview), BY_PURCHASE_DESC);

		shelf.findViewById(R.id.topLeftButton).performClick();
		AppHost.waitFor(() -> false, 500);
		ListView menu = shelf.findViewById(R.id.menuList);
		assertTrue(menu.isShown());
		int downloaded = -1;
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (menu.getAdapter().getItemId(i) == 3) {
				downloaded = i;
			}
		}
		// 行は画像の代わりの文字で示され、押せる高さがある
		assertEquals(shelf.getString(R.string.m_downloaded),
				((TextView) menu.getChildAt(downloaded).findViewById(R.id.menuTitle)).getText().toString());
		assertTrue(menu.getChildAt(downloaded).getHeight() > 0);
		menu.performItemClick(menu.getChildAt(downloaded), downloaded, 3);
		AppHost.waitFor(() -> false, 500);
		assertTrue(shelf.getSupportFragmentManager().findFragmentByTag("BookshelfDownloadedFragment")
				instanceof BookshelfDownloadedFragment);
		assertTrue(topFragment(shelf) == null);
	}

	// ------------------------------------------------------------ helpers

	/** 保存済みのログインで、アプリが開くように本棚トップ(PAGE 0)を開く */
	private static FragmentActivity openShelf(String sessionId) throws Exception {
		AppHost.saveLogin(USER, sessionId, "US-taro", SHOP);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookshelfFragmentActivity.class);
		return Robolectric.buildActivity(BookshelfFragmentActivity.class, intent).setup().get();
	}

	private static BookshelfTopFragment topFragment(FragmentActivity shelf) {
		return (BookshelfTopFragment) shelf.getSupportFragmentManager().findFragmentByTag("BookshelfTopFragment");
	}

	/** メニューキーで並べ替えパネルを開き、そのボタンを押す */
	private static void sortBy(FragmentActivity shelf, int buttonId) {
		shelf.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AppHost.waitFor(() -> false, 100);
		assertTrue(shelf.findViewById(R.id.arrangement).isShown());
		shelf.findViewById(buttonId).performClick();
		AppHost.waitFor(() -> false, 100);
	}

	private static void awaitShown(AbsListView view, List<String> goodsIds) {
		AppHost.waitFor(() -> shown(view).equals(goodsIds), TIMEOUT);
		assertEquals(goodsIds, shown(view));
	}

	private static List<String> shown(AbsListView view) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
			ids.add(((BookManageItem) view.getAdapter().getItem(i)).getGoodsId());
		}
		return ids;
	}

	/** 一覧の先頭の行の文字 */
	private static String firstRow(ListView list, int textId) {
		return list.getChildCount() == 0 ? null : ((TextView) list.getChildAt(0).findViewById(textId)).getText().toString();
	}

	private static int thumbnailsShown(AbsListView grid) {
		int n = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((ImageView) grid.getChildAt(i).findViewById(R.id.GridThumbnail)).getDrawable() != null) {
				n++;
			}
		}
		return n;
	}

	private static CheckBox checkBox(AbsListView grid, int position) {
		CheckBox box = grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.editTargetCheckBox);
		assertTrue(box.isShown());
		return box;
	}

	private static List<String> reversed(List<String> list) {
		List<String> r = new ArrayList<String>(list);
		java.util.Collections.reverse(r);
		return r;
	}
}
