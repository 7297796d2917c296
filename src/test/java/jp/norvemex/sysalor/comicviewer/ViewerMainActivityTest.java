/*
 * Downloads a book through the shelf grid with the AppHost helpers, taps it, and starts
 * ViewerMainActivity from the intent the shelf sent. The shelf's controller is kept in a field so
 * the viewer's result can be fed back to it. The tests compare shown page bitmaps pixel by pixel
 * with the PNGs under stubs/data/pages, turn pages by tapping, and jump through a
 * table-of-contents entry. They also follow the next-volume dialog to a store URL, and truncate
 * the EPUB to get the E1501 error dialog. The viewer's pager and menu are static, so each test
 * reads them after building its own activity.
 */
package jp.norvemex.sysalor.comicviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import jp.norvemex.sysalor.AppHost;
import jp.norvemex.sysalor.BookshelfFragmentActivity;
import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.controls.CustomImageView;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.sqlite.SQLiteManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * ビューアーの確認: ダウンロード済みの本(スタンドインのストアから取った EPUB とページを
 * DownloadService.makeEpub と同じように組み立てたもの)を開き、1ページ目・めくった2ページ目の画像と、
 * 閉じたときの結果を確かめる。配信情報の書名・著者・目次と、最後のページの先の次の巻の案内。
 * 壊れた EPUB ではエラーダイアログが出ること。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerMainActivityTest {
	private static final String USER = "D0000001"; // taro (stubs/data/users.tsv)
	private static final String SHOP = "2";
	/**
	 * GOODS names the downloaded book and also picks the folder of expected page images in page().
	 */
	private static final String GOODS = "100001";
	private static final String VERSION = "1.0.0";

	/** 本を読むのに使った本棚 */
	private ActivityController<BookshelfFragmentActivity> shelf;

	@Before
	public void setUp() throws Exception {
		// MainApplication.dialog is static, so clearing it here means damagedEpubShowsError can
		// only see a dialog shown during its own test.
		MainApplication.dialog = null;
		AppHost.startServer();
		// 新しいプロセスと同じ状態(サービス終了前として直接本棚を開く)
		MainApplication.mServiceEndFlg = false;
		AppHost.prepareDevice(true);
		AppHost.saveLogin(USER, "SESSION-TARO-FIXED", "US-taro", SHOP);
	}

	@Test
	public void showsPagesTurnsAndReturnsResume() throws Exception {
		ActivityController<ViewerMainActivity> controller =
				Robolectric.buildActivity(ViewerMainActivity.class, downloadBook(false)).setup();
		ViewerMainActivity activity = controller.get();

		// 1ページ目(右綴じなのでページャーの最後の位置)
		assertEquals(3, ViewerMainActivity.getNUM_AWESOME_VIEWS());
		// position2Page turns the pager position back into a page number; with 3 positions and
		// right binding, page 1 sits at position 2.
		assertEquals(1, activity.position2Page(ViewerMainActivity.awesomePager.getCurrentItem(), true));
		assertSamePixels(page(1), waitForPage());
		// If pages 1 and 2 were the same image, the pixel check after the turn would pass even
		// without a turn.
		assertFalse(page(1).sameAs(page(2)));

		// 左側のタップで次のページ(右綴じ)
		MotionEvent tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, 5, 100, 0);
		// x = 5 is at the far left edge, which for this right-bound book means the next page;
		// assertTrue requires the tap to be handled.
		assertTrue(activity.onSingleTapConfirmedfromView(tap, null));
		assertEquals(2, activity.position2Page(ViewerMainActivity.awesomePager.getCurrentItem(), true));
		assertSamePixels(page(2), waitForPage());

		// 閉じると contentId と resumeinfo を返す
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(GOODS, result.getStringExtra("contentId"));
		// With page 2 showing, the result carries "2.3.rtl", the value ShelfPagesTest later feeds
		// back as a saved reading position.
		assertEquals("2.3.rtl", result.getStringExtra("resumeinfo"));

		// 本棚が結果を受け取り、閲覧履歴に残す
		ShadowActivity.IntentForResult read = shadowOf(shelf.get()).getNextStartedActivityForResult();
		shadowOf(shelf.get()).receiveResult(read.intent, Activity.RESULT_OK, result);
		// Reads the history back from the per-user database, finding the book by shop, goods id
		// and package type 0.
		SQLiteManager db = new SQLiteManager(shelf.get(), USER);
		BookManageItem item = new BookManageItem();
		item.setShopId(SHOP);
		item.setGoodsId(GOODS);
		item.setPackageType(0);
		assertEquals("2.3.rtl", db.getResumeInfo(db.getBookId(item)));
	}

	@Test
	public void showsStoreMetadataContentsAndNextVolume() throws Exception {
		ViewerMainActivity activity = Robolectric.buildActivity(ViewerMainActivity.class, downloadBook(false)).setup().get();

		// メニューに配信情報の書名と著者
		View menu = ViewerMainActivity.mMenuPopup.getRootView();
		assertEquals("Sakura Days", ((TextView) menu.findViewById(R.id.Viewer_Menu_Title)).getText().toString());
		assertEquals("Aoki Ken", ((TextView) menu.findViewById(R.id.Viewer_Menu_Author)).getText().toString());

		// 目次(1:Spring, 3:Summer)から3ページへ
		menu.findViewById(R.id.bottom_menubutton_toc).performClick();
		ListView toc = (ListView) activity.findViewById(R.id.Tocdrawer);
		// There are two entries, Spring at page 1 and Summer at page 3 per the comment above, so
		// index 1 leads to page 3.
		assertEquals(2, toc.getAdapter().getCount());
		// The row view is built with getView for the click, so the test does not depend on the
		// drawer having laid out its children.
		toc.performItemClick(toc.getAdapter().getView(1, null, toc), 1, 1);
		assertEquals(3, activity.position2Page(ViewerMainActivity.awesomePager.getCurrentItem(), true));

		// 最後のページより先へめくると次の巻の案内、そのボタンで閉じて本棚が次の巻の詳細画面を開く
		MotionEvent tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, 5, 100, 0);
		// From page 3, the last page, a left tap goes past the end and shows the next-volume
		// dialog instead of turning.
		activity.onSingleTapConfirmedfromView(tap, null);
		// That dialog's button finishes the viewer with the store URL in the contentnextId extra.
		ShadowDialog.getLatestDialog().findViewById(R.id.isNextContentButton).performClick();
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("http://bookstore.example/goods/100002", result.getStringExtra("contentnextId"));
		ShadowActivity.IntentForResult read = shadowOf(shelf.get()).getNextStartedActivityForResult();
		shadowOf(shelf.get()).receiveResult(read.intent, Activity.RESULT_OK, result);
		// The shelf turns contentnextId into an ACTION_VIEW start for the same URL.
		Intent store = shadowOf(shelf.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://bookstore.example/goods/100002", store.getDataString());
	}

	@Test
	public void damagedEpubShowsError() throws Exception {
		Intent intent = downloadBook(true);
		Robolectric.buildActivity(ViewerMainActivity.class, intent).setup();
		// Runs the queued main-thread work so the failure from the cut EPUB has shown its dialog
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(MainApplication.dialog);
		assertTrue(MainApplication.dialog.isShowing());
		TextView message = (TextView) MainApplication.dialog.findViewById(R.id.error_message);
		// The message must contain E1501, the code shown for this truncated file.
		assertTrue(message.getText().toString().contains("E1501"));
	}

	/**
	 * 本棚で本をダウンロードし(スタンドインのストアから)、その本をタップして本棚が送るビューアの Intent を返す
	 * @param damage ダウンロードした EPUB を壊す(途中で切る)か
	 */
	Intent downloadBook(boolean damage) throws Exception {
		// Kept in the field so each test can later deliver the viewer's result to this same shelf.
		shelf = AppHost.openShelf(0);
		GridView grid = AppHost.grid(shelf);
		File epub = AppHost.download(grid, GOODS, () -> { });
		if (damage) {
			byte[] bytes = Files.readAllBytes(epub.toPath());
			// Keeps the first third of the bytes, for example 9000 of 27000, which cuts the
			// archive short.
			Files.write(epub.toPath(), Arrays.copyOf(bytes, bytes.length / 3));
		}
		View book = AppHost.bookView(grid, GOODS);
		// ダウンロード済みの本はタップで読む(読書回数が3の倍数なのでコンテンツ鍵を確かめてから)
		grid.performItemClick(book, grid.indexOfChild(book), 0);
		assertTrue(AppHost.waitFor(() -> shadowOf(shelf.get()).peekNextStartedActivityForResult() != null, 10000));
		// peek leaves the start recorded, so the tests can pop and answer it later; the copy keeps
		// the intent passed to the viewer apart from the shelf's record.
		return new Intent(shadowOf(shelf.get()).peekNextStartedActivityForResult().intent);
	}

	/** 表示中のページの画像を、読み込まれるまで待って返す */
	private Bitmap waitForPage() throws InterruptedException {
		// Polls for up to 10000 ms, idling the main looper on each pass so posted work can set the
		// page image.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			View scroll = ViewerMainActivity.awesomePager.getPageScrollView(ViewerMainActivity.awesomePager.getCurrentItem());
			// The page view can be missing right after a turn, so null just means try again.
			if (scroll != null) {
				CustomImageView view = (CustomImageView) scroll.findViewById(R.id.pageView1);
				if (view.getDrawable() instanceof BitmapDrawable) {
					return ((BitmapDrawable) view.getDrawable()).getBitmap();
				}
			}
			Thread.sleep(20);
		}
		// fail throws an AssertionError, so null is never actually returned.
		fail("page not loaded");
		return null;
	}

	/** 本のページ画像(stubs/data/pages)を、ビューアーと同じ RGB_565 で読む */
	private static Bitmap page(int n) throws IOException {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 matches how the viewer decodes pages; the default ARGB_8888 would give different
		// pixel values and fail assertSamePixels.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		// The path is relative, so the tests must run with the project root as the working
		// directory.
		byte[] png = Files.readAllBytes(new File("stubs/data/pages/" + GOODS + "/p" + n + ".png").toPath());
		return BitmapFactory.decodeByteArray(png, 0, png.length, opt);
	}

	private static void assertSamePixels(Bitmap expected, Bitmap actual) {
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		// Sizes are checked first, so these arrays, both sized from expected, also fit actual's
		// pixels.
		int[] e = new int[expected.getWidth() * expected.getHeight()];
		int[] a = new int[e.length];
		expected.getPixels(e, 0, expected.getWidth(), 0, 0, expected.getWidth(), expected.getHeight());
		actual.getPixels(a, 0, actual.getWidth(), 0, 0, actual.getWidth(), actual.getHeight());
		assertArrayEquals(e, a);
	}
}
