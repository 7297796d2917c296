package jp.norvemex.sysalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.GridView;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.connect.ConnectManager;
import jp.norvemex.sysalor.downloadservice.DownloadService;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.UserKeyAcquisitionInfo;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.FileIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StoreServer;

/**
 * テスト用のホスト: 端末の代わりにアプリを起動し、開かれた画面を辿る(Robolectric 上)
 */
public final class AppHost {

	private AppHost() {
	}

	/** スタンドインのストアサーバーを起動し、アプリのホスト設定(bookshelf.server)をこのマシンに向ける */
	public static void startServer() throws Exception {
		if (System.getProperty("bookshelf.server") == null) {
			StoreServer server = StoreServer.start(0, new File("stubs/data"));
			System.setProperty("bookshelf.server", server.getBaseUrl());
		}
	}

	/** 端末の状態: 時刻の自動設定、ストレージの許可 */
	public static void prepareDevice(boolean autoTime) {
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.AUTO_TIME, autoTime ? 1 : 0);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ダウンロードサービスへの接続(端末がサービスを起動して渡す)。前のテストのバインダー(static)は新しいプロセスと同じく残さない
		DownloadService.mDownloadService = null;
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
	}

	/** 前回の起動で保存されたログインとユーザー鍵(アプリの FileIO で書く。起動済みの状態も残す) */
	public static void saveLogin(String drmServerId, String sessionId, String urlSchemaId, String shopId) throws Exception {
		new File(Const.FilePath.getBaseDirectory()).mkdirs();
		AuthenticateInfo info = new AuthenticateInfo();
		info.setDrmServerId(drmServerId);
		info.setSessionId(sessionId);
		info.setUrlSchemaId(urlSchemaId);
		info.setShopId(shopId);
		FileIO.saveLoginInfo(RuntimeEnvironment.getApplication(), info);
		String userKey = new ConnectManager(RuntimeEnvironment.getApplication()).getUserKeyAcquisition(shopId, drmServerId);
		FileIO.saveUserKeyInfo(RuntimeEnvironment.getApplication(), drmServerId, shopId, UserKeyAcquisitionInfo.fromResponse(userKey));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("InitState", MainActivity.PREFERENCE_BOOTED).commit();
	}

	/** 太郎でログイン済み(MainActivity.autoLogin と同じく保存したログインをアプリに設定する) */
	public static void loginAsTaro() throws Exception {
		saveLogin("D0000001", "SESSION-TARO-FIXED", "US-taro", "2");
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		app.setLoginInfo(FileIO.loadLoginInfo(app));
	}

	/** 条件が満たされるまでメインスレッドの処理を進める */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** activity が次の画面を開くまで待ち、開かれた画面を起動する(開かなければ null) */
	@SuppressWarnings("unchecked")
	public static Activity next(Activity activity, long timeoutMs) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
		if (started[0] == null || started[0].getComponent() == null) {
			return null;
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	/** 端末と同じように MainActivity を起動し、起動が行き着いた画面を返す */
	public static Activity launch(Intent intent) throws Exception {
		Activity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		for (Activity next; (next = next(screen, 5000)) != null;) {
			screen = next;
		}
		waitFor(() -> false, 500);
		return screen;
	}

	/** ログイン済みの本棚(BookshelfFragmentActivity)を指定ページで開き、表示が落ち着くまで進める */
	public static ActivityController<BookshelfFragmentActivity> openShelf(int page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookshelfFragmentActivity.class);
		intent.putExtra("PAGE", page);
		ActivityController<BookshelfFragmentActivity> shelf = Robolectric.buildActivity(BookshelfFragmentActivity.class, intent).setup();
		AppHost.waitFor(() -> false, 1500);
		return shelf;
	}

	/** 本棚一覧を待ち、お知らせダイアログを「いいえ」で閉じる */
	public static GridView grid(ActivityController<BookshelfFragmentActivity> shelf) {
		GridView grid = (GridView) shelf.get().findViewById(R.id.buy_gridview);
		assertTrue(AppHost.waitFor(() -> grid.getCount() == 5, 10000));
		AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
		if (message != null && message.isShowing()) {
			message.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		}
		return grid;
	}

	/** 本をタップしてメニューの「ダウンロード」を選び、EPUB ができるまでメインスレッドの処理を一つずつ進める(each は毎回呼ぶ) */
	public static File download(GridView grid, String goodsId, Runnable each) throws InterruptedException {
		View book = bookView(grid, goodsId);
		grid.performItemClick(book, grid.indexOfChild(book), 0);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(grid.getContext().getString(R.string.bookmenu_download), menu.getListView().getAdapter().getItem(1));
		shadowOf(menu).clickOnItem(1);
		File epub = new File(Const.FilePath.getEpubFile("D0000001", "2", goodsId, "1.0.0"));
		long end = System.currentTimeMillis() + 20000;
		while (!(epub.exists() && DownloadService.mDownloadService.getService().cntQueue() == 0) && System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
				each.run();
			}
		}
		assertTrue(epub.exists());
		AppHost.waitFor(() -> false, 300);
		return epub;
	}

	public static View bookView(GridView grid, String goodsId) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((BookshelfBaseFragment.ViewHolder) grid.getChildAt(i).getTag()).goodsId.equals(goodsId)) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError(goodsId + " is not on the shelf");
	}

	/** 画面の表示内容: Activity 名、見えている文字とボタン、表示中のダイアログ */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder("画面: " + activity.getClass().getSimpleName() + "\n");
		collect(activity.getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("ダイアログ:\n");
			collect(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			boolean button = view instanceof Button;
			sb.append(button ? "  [" : "  ").append(((TextView) view).getText()).append(button ? "]\n" : "\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
