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
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.controls.CustomImageView;
import jp.norvemex.sysalor.util.Const;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StoreServer;

/**
 * ビューアーの確認: ダウンロード済みの本(スタンドインのストアから取った EPUB とページを
 * DownloadService.makeEpub と同じように組み立てたもの)を開き、1ページ目・めくった2ページ目の画像と、
 * 閉じたときの結果を確かめる。壊れた EPUB ではエラーダイアログが出ること。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerMainActivityTest {
	private static final String USER = "D0000001"; // taro (stubs/data/users.tsv)
	private static final String SHOP = "2";
	private static final String GOODS = "B0001";
	private static final String VERSION = "1.0.0";

	private StoreServer server;

	@Before
	public void setUp() throws IOException {
		MainApplication.dialog = null;
		server = StoreServer.start(0, new File("stubs/data"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void showsPagesTurnsAndReturnsResume() throws Exception {
		ActivityController<ViewerMainActivity> controller =
				Robolectric.buildActivity(ViewerMainActivity.class, downloadBook(false)).setup();
		ViewerMainActivity activity = controller.get();

		// 1ページ目(右綴じなのでページャーの最後の位置)
		assertEquals(3, ViewerMainActivity.getNUM_AWESOME_VIEWS());
		assertEquals(1, activity.position2Page(ViewerMainActivity.awesomePager.getCurrentItem(), true));
		assertSamePixels(page(1), waitForPage());
		assertFalse(page(1).sameAs(page(2)));

		// 左側のタップで次のページ(右綴じ)
		MotionEvent tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, 5, 100, 0);
		assertTrue(activity.onSingleTapConfirmedfromView(tap, null));
		assertEquals(2, activity.position2Page(ViewerMainActivity.awesomePager.getCurrentItem(), true));
		assertSamePixels(page(2), waitForPage());

		// 閉じると contentId と resumeinfo を返す
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(GOODS, result.getStringExtra("contentId"));
		assertEquals("2.3.rtl", result.getStringExtra("resumeinfo"));
	}

	@Test
	public void damagedEpubShowsError() throws Exception {
		Intent intent = downloadBook(true);
		Robolectric.buildActivity(ViewerMainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(MainApplication.dialog);
		assertTrue(MainApplication.dialog.isShowing());
		TextView message = (TextView) MainApplication.dialog.findViewById(R.id.error_message);
		assertTrue(message.getText().toString().contains("E1501"));
	}

	/**
	 * 本を本棚アプリと同じように用意し、startViewerActivity が送るのと同じ Intent を返す
	 * @param damage EPUB を壊す(途中で切る)か
	 */
	Intent downloadBook(boolean damage) throws Exception {
		String userKeys = post("/ebookdrm/UserKeyAcquisition/", "shop_id=" + SHOP + "&user_id=" + USER);
		String keys = post("/ebookdrm/ContentKeyAcquisition/",
				"shop_id=" + SHOP + "&user_id=" + USER + "&contents_id=" + GOODS + "&device_type=1&contents_type=0");
		String api = new String(get("/GetDistributionInformation/?id=" + GOODS + "&type=0&shop_id=" + SHOP
				+ "&user_id=" + USER + "&client_type=1"), StandardCharsets.UTF_8);

		// 基本の EPUB にページ(暗号化されたまま)を足す(DownloadService.makeEpub と同じ置き場所)
		String bucket = xml(api, "download-s3-bucket").get(0);
		String opfDir = new File(xml(api, "opf-path").get(0)).getParent();
		File bookDir = new File(Const.FilePath.getBookDirectory(USER, SHOP));
		File tmpDir = new File(Const.FilePath.getTempDirectory(USER, SHOP), GOODS);
		File epub = new File(bookDir, GOODS + "-" + VERSION + ".epub");
		bookDir.mkdirs();
		write(epub, get("/" + bucket + "/" + xml(api, "book-file-path").get(0)));
		ZipFile zip = new ZipFile(epub);
		Matcher m = Pattern.compile("<resource key=\"([^\"]+)\"").matcher(api);
		while (m.find()) {
			String key = m.group(1);
			String filePath = key.split("/", 3)[2];
			File pageFile = new File(tmpDir, filePath);
			pageFile.getParentFile().mkdirs();
			write(pageFile, get("/" + bucket + "/" + key));
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
			parameters.setRootFolderInZip(opfDir + "/" + new File(filePath).getParent());
			zip.addFile(pageFile, parameters);
		}
		if (damage) {
			byte[] bytes = Files.readAllBytes(epub.toPath());
			write(epub, Arrays.copyOf(bytes, bytes.length / 3));
		}

		Intent intent = new Intent("jp.norvemex.sysalor.comicviewer.COMIC_READ_MAIN");
		intent.putExtra("lunchmode", 0);
		intent.putExtra("path", bookDir.getPath());
		intent.putExtra("userid", USER);
		intent.putExtra("urlschemeid", "US-taro");
		intent.putExtra("api", api);
		intent.putExtra("contentskey", xml(keys, "ContentsKey").get(0));
		intent.putExtra("contentsiv", xml(keys, "ContentsIV").get(0));
		intent.putExtra("userkey", xml(userKeys, "UserKey").get(0));
		intent.putExtra("useriv", xml(userKeys, "UserIV").get(0));
		intent.putExtra("contentId", GOODS);
		intent.putExtra("nextgoodsurl", "");
		intent.putExtra("contentsversion", VERSION);
		intent.putExtra("resumeinfo", (String) null);
		return intent;
	}

	/** 表示中のページの画像を、読み込まれるまで待って返す */
	private Bitmap waitForPage() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			View scroll = ViewerMainActivity.awesomePager.getPageScrollView(ViewerMainActivity.awesomePager.getCurrentItem());
			if (scroll != null) {
				CustomImageView view = (CustomImageView) scroll.findViewById(R.id.pageView1);
				if (view.getDrawable() instanceof BitmapDrawable) {
					return ((BitmapDrawable) view.getDrawable()).getBitmap();
				}
			}
			Thread.sleep(20);
		}
		fail("page not loaded");
		return null;
	}

	/** 本のページ画像(stubs/data/pages)を、ビューアーと同じ RGB_565 で読む */
	private static Bitmap page(int n) throws IOException {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		byte[] png = Files.readAllBytes(new File("stubs/data/pages/" + GOODS + "/p" + n + ".png").toPath());
		return BitmapFactory.decodeByteArray(png, 0, png.length, opt);
	}

	private static void assertSamePixels(Bitmap expected, Bitmap actual) {
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		int[] e = new int[expected.getWidth() * expected.getHeight()];
		int[] a = new int[e.length];
		expected.getPixels(e, 0, expected.getWidth(), 0, 0, expected.getWidth(), expected.getHeight());
		actual.getPixels(a, 0, actual.getWidth(), 0, 0, actual.getWidth(), actual.getHeight());
		assertArrayEquals(e, a);
	}

	private static List<String> xml(String xml, String tag) {
		List<String> values = new ArrayList<String>();
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
		while (m.find()) {
			values.add(m.group(1));
		}
		return values;
	}

	private String post(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private byte[] get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}
}
