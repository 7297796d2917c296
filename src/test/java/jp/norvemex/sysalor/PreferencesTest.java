/*
 * Exercises the settings screen BookshelfPreferences through its list rows. It covers the shipped
 * terms and licence texts, an age limit that hides an 18-rated book from the shelf, the plugin
 * viewer choice, turning push notices off, help and version info, logout, and the reduced item set
 * in service-ended mode. The helpers click a preference row found by key, move between screens
 * through the left menu by item id, and read the dialog shown last. AppHost.next returns the
 * activity a screen started, or null if none starts in time, so a test can follow a chain of
 * screens.
 */
package jp.norvemex.sysalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.sqlite.SQLiteManager;
import jp.norvemex.sysalor.util.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * 設定画面(BookshelfPreferences): 規約・ライセンス、年齢制限、ビューア、通知、ヘルプ、ログアウト。
 * サービス終了判定(MainActivity)の後ろにある画面なので、新規インストールでアプリが開くように直接起動する。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		AppHost.prepareDevice(true);
		MainApplication.mServiceEndFlg = false;
		AppHost.loginAsTaro();
	}

	@Test
	public void termsAndLicenceShowTheShippedTexts() throws Exception {
		PreferenceActivity prefs = openPrefs();
		tap(prefs, "kiyaku");
		// The text must match exactly, including the trailing newline.
		assertEquals("利用規約(仮の文面)\n本サービスをご利用の前にお読みください。\n", dialogMessage());
		tap(prefs, "license");
		assertTrue(dialogMessage().startsWith("ライセンス情報"));
	}

	@Test
	public void lowerAgeLimitHidesAgeLimitedBookFromShelf() throws Exception {
		// 前回までにダウンロード済みの年齢制限(18)の本
		BookManageItem book = new BookManageItem();
		book.setShopId("2");
		book.setGoodsId("100003");
		book.setTitle("Midnight Harbor");
		book.setRType(18);
		book.setDLFlag(1);
		ArrayList<BookManageItem> books = new ArrayList<BookManageItem>();
		books.add(book);
		// The book is inserted straight into the database of user D0000001 with RType 18 and
		// DLFlag 1, so it is already on the shelf before any screen opens.
		new SQLiteManager(RuntimeEnvironment.getApplication(), "D0000001").insertNewBook(books);

		PreferenceActivity prefs = openPrefs();
		// At 18 the book is listed; lowering the setting to 17 on a new settings screen, reached
		// through menu item 5, hides it.
		setAge(prefs, 18);
		Activity shelf = menu(prefs, 3);
		assertTrue(shelfGoods(shelf).contains("100003"));
		prefs = (PreferenceActivity) menu(shelf, 5);
		setAge(prefs, 17);
		shelf = menu(prefs, 3);
		assertFalse(shelfGoods(shelf).contains("100003"));
	}

	@Test
	public void pluginViewerAsksForThePluginWhenABookIsTapped() throws Exception {
		PreferenceActivity prefs = openPrefs();
		tap(prefs, "viewerModeisPlugin");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioGroup) dialog.findViewById(R.id.radiogroupsetting)).check(R.id.radioButton2);
		// radioButton2 is checked and then confirmed, so the choice is saved before the shelf
		// opens.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity shelf = menu(prefs, 0);
		GridView grid = (GridView) shelf.findViewById(R.id.buy_gridview);
		// The position is looked up by goods id because this test does not fix the grid order.
		int pos = shelfGoods(shelf).indexOf("100001");
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		// A short fixed wait lets the tap handler show its dialog.
		AppHost.waitFor(() -> false, 200);
		assertEquals(shelf.getString(R.string.ErrorMsgNotExistViewerPluginApp), dialogMessage());
	}

	@Test
	public void notificationsOffStopsThePushAlert() throws Exception {
		PreferenceActivity prefs = openPrefs();
		tap(prefs, "checkbox_preference_notification");
		Intent push = new Intent("com.parse.push.intent.RECEIVE");
		// The payload carries an alert text and l set to 3; with notifications off, receiving it
		// must start no activity.
		push.putExtra("com.parse.Data", "{\"alert\":\"新刊のお知らせ\",\"m\":\"\",\"u\":\"\",\"l\":\"3\"}");
		new ParsePushNotifi().onReceive(RuntimeEnvironment.getApplication(), push);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void helpOpensTheHelpPageAndAppInfoShowsTheVersion() throws Exception {
		PreferenceActivity prefs = openPrefs();
		// The summary already starts with the version string before any tap.
		assertTrue(prefs.findPreference("appInfoPref").getSummary().toString().startsWith("Ver.1.0.0"));
		tap(prefs, "helpPref");
		Intent help = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(prefs.getString(R.string.help_page), help.getDataString());
	}

	@Test
	public void logoutDeletesTheLoginAndOpensTheLoginScreen() throws Exception {
		PreferenceActivity prefs = openPrefs();
		tap(prefs, "logoutPref");
		Activity screen = AppHost.next(prefs, 5000);
		// Follows each activity started by the one before it until none starts within 5000 ms,
		// leaving screen at the last activity of the logout chain.
		for (Activity next; (next = AppHost.next(screen, 5000)) != null;) {
			screen = next;
		}
		assertFalse(new File(Const.FilePath.getLoginInfo()).exists());
		assertTrue(screen instanceof BookshelfLoginActivity);
	}

	@Test
	public void serviceEndedModeLoadsPreferencesWithoutLogout() throws Exception {
		MainApplication.mServiceEndFlg = true;
		PreferenceActivity prefs = openPrefs();
		assertNotNull(prefs.findPreference("kiyaku"));
		// In service-ended mode the terms item stays but the logout item is absent.
		assertNull(prefs.findPreference("logoutPref"));
	}

	private static PreferenceActivity openPrefs() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BookshelfPreferences.class);
		i.putExtra("IS_GRID", true);
		return Robolectric.buildActivity(BookshelfPreferences.class, i).setup().get();
	}

	/** 設定項目をタップする */
	private static void tap(PreferenceActivity prefs, String key) {
		ListView list = prefs.getListView();
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			// Compares by identity with the object findPreference returns, so the row clicked is
			// that preference's own row.
			if (list.getAdapter().getItem(p) == prefs.findPreference(key)) {
				list.performItemClick(null, p, p);
			}
		}
		// A zero-length wait runs the main-thread work queued by the click.
		AppHost.waitFor(() -> true, 0);
	}

	/** 表示中のダイアログの文面 */
	private static String dialogMessage() {
		// Reads the standard message view of the latest dialog, which must exist and have one.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** 年齢制限のスライダーを動かして OK */
	private static void setAge(PreferenceActivity prefs, int age) {
		tap(prefs, "restrictPref");
		// The seek bar progress is set to the age itself, and the positive button then saves it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(age);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** 左メニューの項目を選び、開いた画面を返す */
	private static Activity menu(Activity screen, long id) throws Exception {
		ListView menu = (ListView) screen.findViewById(R.id.menuList);
		for (int p = 0; p < menu.getAdapter().getCount(); p++) {
			if (menu.getAdapter().getItemId(p) == id) {
				menu.performItemClick(null, p, id);
			}
		}
		// Returns the activity the menu click started, waiting up to 5000 ms.
		return AppHost.next(screen, 5000);
	}

	/** 本棚に並んだ本 */
	private static List<String> shelfGoods(Activity shelf) {
		GridView grid = (GridView) shelf.findViewById(R.id.buy_gridview);
		// Waits for a non-empty adapter and then a further 300 ms; an empty shelf would use up the
		// full 10000 ms first.
		AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000);
		AppHost.waitFor(() -> false, 300);
		List<String> goods = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			goods.add(((BookManageItem) grid.getAdapter().getItem(i)).getGoodsId());
		}
		return goods;
	}
}
