/*
 * Drives the group screens of BookshelfFragmentActivity with the stub server and a logged-in user.
 * Groups are made from shelf edit mode, renamed, deleted, and refused on empty or duplicate names.
 * Books are moved between groups or taken out of them. Most action helpers at the bottom end with
 * settle, a fixed 300 ms wait through AppHost.waitFor, so the next step sees the finished UI. The
 * screen field is shared state: open replaces it, and the helpers that find views or strings read
 * from the activity that open built last.
 */
package jp.norvemex.sysalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.GroupManageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * グループ: グループ一覧(PAGE 4)、グループ一覧の編集、グループ内の本の編集
 * (サービス終了判定の後ろの画面なので、新規インストールで BookshelfFragmentActivity を直接開く)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupsTest {

	/**
	 * Set by open and null until then, so any helper that uses it must run after an open call.
	 */
	private FragmentActivity screen;

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		AppHost.prepareDevice(true);
		MainApplication.mServiceEndFlg = false;
		AppHost.loginAsTaro();
	}

	/** 本棚から編集モードで選んだ本のグループが、左メニューから開くグループ画面に本と共に出る */
	@Test
	public void groupMadeInShelfEditShowsOnGroupPageWithItsBooks() throws Exception {
		BookshelfTopFragment top = openShelf();
		click(R.id.edit);
		// The first two ids are copied before selecting; both lists are sorted before the final
		// comparison, so only membership has to match grid positions 0 and 1.
		List<String> picked = new ArrayList<String>(goodsIds(top.mItems).subList(0, 2));
		select(0);
		select(1);
		// The name is typed first, then item 1 of the following list dialog is picked, after which
		// success_add_favorite must be on screen.
		click(R.id.bottomLeftButton);
		type("Favourites");
		pick(1);
		assertTrue(shows(R.string.success_add_favorite));
		press(DialogInterface.BUTTON_POSITIVE);

		// The top-left button is followed by a wait for the shelf's progress dialog to clear
		// before the menu is used.
		click(R.id.topLeftButton);
		AppHost.waitFor(() -> top.mProgressDlg == null, 10000);
		AdapterView<?> menu = (AdapterView<?>) screen.findViewById(R.id.menuList);
		// Finds the menu entry whose item id is 4, the same number used as PAGE 4 for the group
		// list, and clicks it by position with that id.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (menu.getAdapter().getItemId(i) == 4) {
				menu.performItemClick(null, i, 4);
			}
		}
		settle();
		BookshelfGroupListFragment page = groupPage();
		// Switches to list mode so that group names are read from groupListView.
		click(R.id.modeList);
		assertEquals(Arrays.asList("Favourites"), groupNames(R.id.groupListView));
		openGroup(R.id.groupListView, 0);
		assertEquals("Favourites", title());
		List<String> shown = goodsIds(page.mItems);
		// Both lists are sorted because the group page may order the books differently from the
		// shelf.
		Collections.sort(picked);
		Collections.sort(shown);
		assertEquals(picked, shown);
	}

	/** グループ名の変更と、グループ一覧の編集での削除(確認して消す) */
	@Test
	public void groupIsRenamedThenDeleted() throws Exception {
		open(4);
		click(R.id.makeGroup);
		type("Manga");
		openGroup(R.id.groupGridView, 0);
		// changeGroup renames the open group, and the title shows the new name at once.
		click(R.id.changeGroup);
		type("Comics");
		assertEquals("Comics", title());
		// After recentMore, three seconds of main-looper time run before the grid is read, as
		// openGroup does for the drawer animation.
		click(R.id.recentMore);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList("Comics"), groupNames(R.id.groupGridView));

		click(R.id.edit);
		assertTrue(shows(R.string.m_bookshelf_group_edit));
		select(0);
		click(R.id.bottomBigButton);
		assertTrue(shows(R.string.alert_delete));
		press(DialogInterface.BUTTON_POSITIVE);
		// After confirming, the shown list, whether grid or list, holds no groups.
		assertEquals(0, visibleGrid().getAdapter().getCount());
	}

	/** グループ内編集: 選んだ本を別グループへ(同名は拒否)、選んだ本をグループから外すと並び順はそのまま */
	@Test
	public void eachGroupEditMovesAndRemovesBooks() throws Exception {
		BookshelfTopFragment top = openShelf();
		click(R.id.edit);
		// Every shelf item is selected, so the single group All holds all five books that
		// openShelf waited for.
		for (int i = 0; i < top.mItems.size(); i++) {
			select(i);
		}
		click(R.id.bottomLeftButton);
		type("All");
		pick(1);
		press(DialogInterface.BUTTON_POSITIVE);
		click(R.id.topLeftButton);
		AppHost.waitFor(() -> top.mProgressDlg == null, 10000);

		open(4);
		BookshelfGroupListFragment page = groupPage();
		openGroup(R.id.groupGridView, 0);
		// Sorting by purchase fixes the order that byPurchase records and that the later checks
		// compare against.
		click(R.id.sort_buy);
		List<String> byPurchase = goodsIds(page.mItems);
		click(R.id.edit);
		assertTrue(shows(R.string.m_bookshelf_each_group_edit));
		BookshelfEachGroupEditFragment edit = (BookshelfEachGroupEditFragment) screen.getSupportFragmentManager()
				.findFragmentByTag("BookshelfEachGroupEditFragment");

		select(0);
		click(R.id.bottomLeftButton);
		assertTrue(shows(R.string.make_new_group));
		// Item 0 is the make_new_group choice; entering the existing name All is refused, and the
		// move is then started again from the bottom-left button.
		pick(0);
		type("All");
		assertTrue(shows(R.string.ErrorMsgSameGroupName));
		press(DialogInterface.BUTTON_POSITIVE);
		click(R.id.bottomLeftButton);
		pick(0);
		type("Picked");
		pick(1);
		assertTrue(shows(R.string.success_add_favorite));
		press(DialogInterface.BUTTON_POSITIVE);

		select(0);
		click(R.id.bottomRightButton);
		press(DialogInterface.BUTTON_POSITIVE);
		// Taking the first book out leaves the rest in purchase order, so the list equals
		// byPurchase without its head.
		assertEquals(byPurchase.subList(1, byPurchase.size()), goodsIds(edit.mItems));
		// 移した本は新しいグループ(名前の降順で先頭)にある
		GroupManageItem picked = edit.mSqlManager.getGroupItemsSortTitle(2).get(0);
		assertEquals("Picked", picked.getGroupName());
		// The moved book, first in purchase order, is the only one in the new group.
		assertEquals(byPurchase.subList(0, 1), goodsIds(edit.mSqlManager.getEachGroupItemsSortBuy(picked.getGroupId(), 2)));
	}

	/** グループ作成: 空の名前と既にある名前は、それぞれのメッセージで拒否される */
	@Test
	public void emptyAndDuplicateGroupNamesAreRefused() throws Exception {
		open(4);
		click(R.id.makeGroup);
		// A name made only of spaces counts as empty.
		type("  ");
		assertTrue(shows(R.string.ErrorMsgNoEnterGroupName));
		press(DialogInterface.BUTTON_POSITIVE);
		click(R.id.makeGroup);
		type("Manga");
		click(R.id.makeGroup);
		type("Manga");
		assertTrue(shows(R.string.ErrorMsgSameGroupName));
		press(DialogInterface.BUTTON_POSITIVE);
		// Only the first Manga was added; the duplicate left the count at one.
		assertEquals(1, ((AdapterView<?>) screen.findViewById(R.id.groupGridView)).getAdapter().getCount());
	}

	// ---- 端末での操作 ----

	private void open(int page) {
		// Each call builds a fresh activity with PAGE set to the page number and makes it the new
		// screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookshelfFragmentActivity.class);
		intent.putExtra("PAGE", page);
		screen = Robolectric.buildActivity(BookshelfFragmentActivity.class, intent).setup().get();
		settle();
	}

	/** 本棚(PAGE 0)を開き、ストアの本棚 API から本が読み込まれるのを待つ(お知らせは閉じる) */
	private BookshelfTopFragment openShelf() {
		open(0);
		BookshelfTopFragment top = (BookshelfTopFragment) screen.getSupportFragmentManager().findFragmentByTag("BookshelfTopFragment");
		// Waits until exactly five books are loaded and no progress dialog is left, since later
		// selections rely on five items.
		assertTrue(AppHost.waitFor(() -> top.mItems.size() == 5 && top.mProgressDlg == null, 10000));
		if (dialog() != null) {
			press(DialogInterface.BUTTON_NEGATIVE);
		}
		return top;
	}

	private BookshelfGroupListFragment groupPage() {
		return (BookshelfGroupListFragment) screen.getSupportFragmentManager().findFragmentByTag("BookshelfGroupListFragment");
	}

	/** グループを押してスライドドロワーを開く(アニメーションの時間を進める) */
	private void openGroup(int viewId, int position) {
		AdapterView<?> groups = (AdapterView<?>) screen.findViewById(viewId);
		// Passes the position as both the position and the id of the click.
		groups.performItemClick(groups.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle();
	}

	private List<String> groupNames(int viewId) {
		AdapterView<?> groups = (AdapterView<?>) screen.findViewById(viewId);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			names.add(((GroupManageItem) groups.getAdapter().getItem(i)).getGroupName());
		}
		return names;
	}

	private static List<String> goodsIds(List<BookManageItem> items) {
		List<String> ids = new ArrayList<String>();
		for (BookManageItem item : items) {
			ids.add(item.getGoodsId());
		}
		return ids;
	}

	private void click(int viewId) {
		screen.findViewById(viewId).performClick();
		settle();
	}

	/** 編集画面の一覧(グリッドかリストの表示中の方)で position 番目の選択チェックを押す */
	private void select(int position) {
		// getChildAt counts only laid-out children, so the position counts from the first visible
		// row; there is no settle here, so several selections can be made in a row.
		visibleGrid().getChildAt(position).findViewById(R.id.editTargetCheckBox).performClick();
	}

	private AbsListView visibleGrid() {
		View grid = screen.findViewById(R.id.buy_gridview);
		// Falls back to the list view when the grid is not shown, which covers list mode.
		return (AbsListView) (grid.isShown() ? grid : screen.findViewById(R.id.buy_listview));
	}

	private static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when the latest dialog is already dismissed, which is how openShelf tells
		// whether a notice is open.
		return d != null && d.isShowing() ? (AlertDialog) d : null;
	}

	private static void press(int which) {
		// A dialog must be showing, because dialog() returns null otherwise.
		dialog().getButton(which).performClick();
		settle();
	}

	/** 入力ダイアログに文字を入れて OK を押す */
	private static void type(String text) {
		findEditText(dialog().getWindow().getDecorView()).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** 一覧ダイアログの項目を選ぶ */
	private static void pick(int index) {
		shadowOf(dialog()).clickOnItem(index);
		settle();
	}

	/**
	 * Depth-first search that returns the first EditText found, or null if the tree has none.
	 */
	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private String title() {
		return ((TextView) screen.findViewById(R.id.categoryTitle)).getText().toString();
	}

	private boolean shows(int stringId) {
		return shows(screen.getString(stringId));
	}

	private boolean shows(String text) {
		// A substring check against the text AppHost.describe returns for the screen, so any shown
		// text containing the string counts.
		return AppHost.describe(screen).contains(text);
	}

	private static void settle() {
		// A predicate that never holds makes waitFor run for the full 300 ms.
		AppHost.waitFor(() -> false, 300);
	}
}
