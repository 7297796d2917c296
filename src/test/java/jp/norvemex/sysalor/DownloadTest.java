/*
 * Robolectric tests that drive the bookshelf against the stub server that AppHost starts. Tapping
 * a book downloads an EPUB whose encrypted pages are checked against the stub images. A file
 * blocking the temporary folder raises a storage dialog. An unowned book requested in execution
 * mode 1 gets a content-key error and nothing is queued. Downloaded books are removed from the
 * downloaded page and its edit page. setUp saves one fixed login, so every path checked below is
 * built from DRM server D0000001 and shop 2, and the static MainApplication flags are set wherever
 * a test depends on them.
 */
package jp.norvemex.sysalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.downloadservice.DownloadService;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.sqlite.SQLiteManager;
import jp.norvemex.sysalor.util.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 本のダウンロード(コンテンツ鍵 → 配信情報 → DownloadService → S3)とダウンロード済みページの削除
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {

	@Before
	public void setUp() throws Exception {
		// Started before anything else so the network calls the screens make during each test have
		// something to answer them.
		AppHost.startServer();
		// 新しいプロセスと同じ状態(サービス終了前として直接本棚を開く)
		MainApplication.mServiceEndFlg = false;
		AppHost.prepareDevice(true);
		// The pair D0000001 and shop 2 saved here is the same pair every Const.FilePath check
		// below uses; saving a different pair would make those checks look in other folders.
		AppHost.saveLogin("D0000001", "SESSION-TARO-FIXED", "US-taro", "2");
	}

	@Test
	public void tappedBookDownloadsIntoEpubWhosePagesDecryptToTheImages() throws Exception {
		// Book 100001's download marker must be visible before the tap, so the later GONE check
		// proves the download changed it.
		ActivityController<BookshelfFragmentActivity> shelf = AppHost.openShelf(0);
		GridView grid = AppHost.grid(shelf);
		View book = AppHost.bookView(grid, "100001");
		assertEquals(View.VISIBLE, book.findViewById(R.id.BookLibrary_GridItem_Download).getVisibility());

		// 本棚の本に出る進捗(メインスレッドの処理を一つずつ進めて見る)
		ProgressBar bar = (ProgressBar) book.findViewById(R.id.BookLibrary_GridItem_ProgressBar);
		// A LinkedHashSet keeps each distinct progress value once, in the order first seen, so
		// repeated callbacks at the same value collapse into one entry.
		Set<Integer> shown = new LinkedHashSet<Integer>();
		// The sampler only records while the bar is visible, and the call returns the EPUB file
		// produced by the download.
		File epub = AppHost.download(grid, "100001", () -> {
			if (bar.getVisibility() == View.VISIBLE) {
				shown.add(bar.getProgress());
			}
		});

		// Order as well as content is compared: the last value seen is 99, not 100, and the bar is
		// then hidden rather than shown full.
		assertEquals(List.of(0, 33, 66, 99), new ArrayList<Integer>(shown));
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(View.GONE, book.findViewById(R.id.BookLibrary_GridItem_Download).getVisibility());
		// The book's temporary folder must be gone once the EPUB exists, so leftover download
		// state is checked as well as the result.
		assertFalse(new File(Const.FilePath.getTempDirectory("D0000001", "2") + "/100001").exists());

		// ページは本の鍵(stubs/data/keys.tsv)で AES-CBC 復号し、raw inflate すると元の画像になる
		byte[] key = hex("11b8f8c811c9c851ee2f905bf8feb17d");
		// The IV comes from the same keys.tsv row as the key above it.
		byte[] iv = hex("d85a84347efc4dd4da3b4a58235e2e6b");
		try (ZipFile zip = new ZipFile(epub)) {
			assertNotNull(zip.getEntry("META-INF/encryption.xml"));
			assertNotNull(zip.getEntry("OEBPS/content.opf"));
			// Each of pages p1 to p3 is decrypted and then inflated, in that order, and compared
			// byte for byte with its source image; the stored bytes are ciphertext, so inflating
			// first would fail.
			for (int n = 1; n <= 3; n++) {
				byte[] stored = zip.getInputStream(zip.getEntry("OEBPS/images/p" + n + ".png")).readAllBytes();
				assertArrayEquals(Files.readAllBytes(new File("stubs/data/pages/100001/p" + n + ".png").toPath()),
						inflate(decrypt(key, iv, stored)));
			}
		}
	}

	@Test
	public void storageErrorShowsDialog() throws Exception {
		ActivityController<BookshelfFragmentActivity> shelf = AppHost.openShelf(0);
		// 本の一時フォルダの場所がファイルでふさがれていて書き込めない
		File blocked = new File(Const.FilePath.getTempDirectory("D0000001", "2") + "/100001");
		blocked.getParentFile().mkdirs();
		// Must succeed so that a plain file, not a folder, occupies the path where the download
		// wants its temporary folder.
		assertTrue(blocked.createNewFile());
		GridView grid = AppHost.grid(shelf);
		View book = AppHost.bookView(grid, "100001");
		grid.performItemClick(book, grid.indexOfChild(book), 0);
		// Chooses item 1 of the list dialog that the tap opens, which here leads into the download
		// that then hits the blocked path.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		String storageFull = shelf.get().getString(R.string.ErrorMsg_1401);
		// Polls for up to 20000 ms because the failure shows up later than the click; both the
		// dialog type and its message text must match.
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& storageFull.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()), 20000));
	}

	@Test
	public void bookTheUserDoesNotOwnGetsContentKeyErrorAndNoDownload() throws Exception {
		// 外部アプリ / URLスキームからのダウンロード要求(MainActivity.checkUrlSchema が作る実行モード1)
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		BookManageItem exec = new BookManageItem();
		exec.setShopId("2");
		exec.setGoodsId("100006");
		exec.setPackageType(0);
		app.setExecContentsInfo(exec);
		// Both the contents info and the mode are set on the application before the shelf is
		// opened below, which is what picks them up in this test.
		app.setExecMode(1);

		AppHost.openShelf(0);
		assertTrue(AppHost.waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.ErrorMsg_3040)
				.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// A predicate that never holds turns waitFor into a fixed 1000 ms wait, giving a wrongly
		// queued download time to appear before the queue is counted.
		AppHost.waitFor(() -> false, 1000);
		// No queued entries, no temporary folder and no EPUB for version 1.0.0 together show that
		// nothing was downloaded.
		assertEquals(0, DownloadService.mDownloadService.getService().cntQueue());
		assertFalse(new File(Const.FilePath.getTempDirectory("D0000001", "2") + "/100006").exists());
		assertFalse(new File(Const.FilePath.getEpubFile("D0000001", "2", "100006", "1.0.0")).exists());
	}

	@Test
	public void downloadedBookIsListedOnPage3AndGoneAfterDelete() throws Exception {
		ActivityController<BookshelfFragmentActivity> top = AppHost.openShelf(0);
		File epub = AppHost.download(AppHost.grid(top), "100001", () -> { });
		// The first shelf is taken through pause, stop and destroy before page 3 opens, so only
		// one shelf activity is alive for the checks.
		top.pause().stop().destroy();

		ActivityController<BookshelfFragmentActivity> downloaded = AppHost.openShelf(3);
		GridView grid = (GridView) downloaded.get().findViewById(R.id.buy_gridview);
		// Exactly one book is listed: the one just downloaded.
		assertEquals(1, grid.getCount());
		assertEquals("100001", ((BookManageItem) grid.getItemAtPosition(0)).getGoodsId());

		// 編集(PAGE 7)で選んで削除する
		downloaded.get().findViewById(R.id.edit).performClick();
		// The edit fragment appears asynchronously, so its tag is polled for up to 2000 ms.
		AppHost.waitFor(() -> downloaded.get().getSupportFragmentManager()
				.findFragmentByTag("BookshelfDownloadedEditFragment") != null, 2000);
		// Looked up again after entering edit mode so that the grid used below belongs to the edit
		// screen.
		GridView editGrid = (GridView) downloaded.get().findViewById(R.id.buy_gridview);
		AppHost.bookView(editGrid, "100001").findViewById(R.id.editTargetCheckBox).performClick();
		downloaded.get().findViewById(R.id.bottomRightButton).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(downloaded.get().getString(R.string.alert_delete_contents), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A fixed 300 ms wait lets the deletion run before the file, the grid and the database are
		// checked.
		AppHost.waitFor(() -> false, 300);

		assertFalse(epub.exists());
		assertEquals(0, editGrid.getCount());
		// Only shop and goods id are set, the two values isDownloaded is queried with for user
		// D0000001.
		BookManageItem b0001 = new BookManageItem();
		b0001.setShopId("2");
		b0001.setGoodsId("100001");
		assertFalse(new SQLiteManager(downloaded.get(), "D0000001").isDownloaded(b0001));
	}

	@Test
	public void serviceEndedDeleteWarnsAfterStoragePermissionIsGranted() throws Exception {
		ActivityController<BookshelfFragmentActivity> top = AppHost.openShelf(0);
		AppHost.download(AppHost.grid(top), "100001", () -> { });
		top.pause().stop().destroy();

		// サービス終了後、ストレージの許可が無いままダウンロード済みの編集(PAGE 7)を開き、そこで許可する
		MainApplication.mServiceEndFlg = true;
		// Both storage permissions are denied before the edit page opens and granted after it, so
		// the grant arrives through onRequestPermissionsResult as it would on a device.
		MainApplication.mPermissionFlg = false;
		String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
		ActivityController<BookshelfFragmentActivity> edit = AppHost.openShelf(7);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
		// Request code 0 with two GRANTED results is delivered directly; the shadow grant just
		// before it makes later permission checks agree with this result.
		edit.get().onRequestPermissionsResult(0, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		AppHost.waitFor(() -> false, 300);

		// In service-ended mode the update control is hidden.
		assertEquals(View.GONE, edit.get().findViewById(R.id.update).getVisibility());
		GridView grid = (GridView) edit.get().findViewById(R.id.buy_gridview);
		AppHost.bookView(grid, "100001").findViewById(R.id.editTargetCheckBox).performClick();
		edit.get().findViewById(R.id.bottomRightButton).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirmation is the service-end variant, not the plain alert_delete_contents text
		// that the previous test expects.
		assertEquals(edit.get().getString(R.string.alert_delete_contents_service_end), shadowOf(ask).getMessage().toString());
	}

	/**
	 * PKCS5 padding means doFinal strips the padding and throws if the last block does not decrypt
	 * to valid padding, as happens with a wrong key or IV.
	 */
	private static byte[] decrypt(byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	private static byte[] inflate(byte[] data) throws Exception {
		// The true flag selects nowrap mode: the input is raw deflate with no zlib header or
		// checksum.
		Inflater inflater = new Inflater(true);
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads in 4096-byte chunks until the end of the deflate stream, appending however many
		// bytes each call produced.
		while (!inflater.finished()) {
			out.write(buf, 0, inflater.inflate(buf));
		}
		return out.toByteArray();
	}

	/**
	 * Two hex digits become one byte, so "0aff" gives 10 and then -1 after the byte cast; with an
	 * odd length the last digit is dropped because length / 2 rounds down.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
