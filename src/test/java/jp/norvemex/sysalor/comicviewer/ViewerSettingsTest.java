package jp.norvemex.sysalor.comicviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import jp.norvemex.sysalor.AppHost;
import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.util.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.server.SmtpServer;

/**
 * ビューアーの設定画面の確認: メニューの設定ボタンから開き、ページをめくる方向を変えると本を開き直しても残ること。
 * 戻るで保存した明るさ・向き・自動ページめくりをビューアーが使うこと。
 * ログの送信はスタンドインの SMTP サーバーにログを添付した1通が届き、1時間以内の2回目は断られること。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerSettingsTest {
	/**
	 * A fresh folder per test, so the mail count starts at 0. SmtpServer.start numbers new
	 * messages after any .eml files already in the folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 本(スタンドインのストアから取ったダウンロード済みの 100001、右綴じ3ページ)を用意する */
	private final ViewerMainActivityTest book = new ViewerMainActivityTest();
	private SmtpServer smtp;
	private File mails;

	@Before
	public void setUp() throws Exception {
		// Reuses the book test's setup, so downloadBook below has a downloaded book to open.
		book.setUp();
		mails = tmp.newFolder("mails");
		// Port 0 lets the system pick a free port, so runs never clash on a fixed one.
		smtp = SmtpServer.start(0, mails);
		// Set before any test presses the send button, since the app finds the SMTP server through
		// this property.
		System.setProperty("bookshelf.smtp", smtp.getAddress());
	}

	@After
	public void tearDown() {
		// Cleared so that later tests in the same JVM do not reach the closed server.
		System.clearProperty("bookshelf.smtp");
		smtp.stop();
	}

	/**
	 * The direction must survive both the return to the viewer and a full reopen through
	 * resumeinfo.
	 */
	@Test
	public void changedPageDirectionSurvivesReopening() throws Exception {
		Intent intent = book.downloadBook(false);
		ActivityController<ViewerMainActivity> viewer = Robolectric.buildActivity(ViewerMainActivity.class, intent).setup();
		SettingsActivity settings = openSettings(viewer);

		// 右綴じの本なので「右から左」。押すと「左から右」になり、ビューアーは1ページ目を先頭(左端)に並べ直す
		ToggleButton direction = (ToggleButton) settings.findViewById(R.id.Setting_Btn_Leftward);
		assertEquals("右から左", direction.getText().toString());
		direction.performClick();
		assertEquals("左から右", direction.getText().toString());
		// Back is what saves the settings and finishes the screen. The viewer only picks them up
		// once it resumes.
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
		viewer.resume();
		assertEquals(0, ViewerMainActivity.awesomePager.getCurrentItem());
		assertEquals(1, viewer.get().position2Page(0, true));

		// 閉じると方向が resumeinfo で返り、本棚がそれを渡して開き直すと左から右のまま
		viewer.get().onBackPressed();
		String resume = shadowOf(viewer.get()).getResultIntent().getStringExtra("resumeinfo");
		// The last field carries the new direction. The bookshelf hands this string back unchanged
		// when it reopens the book.
		assertEquals("1.3.ltr", resume);
		// A copy of the download intent with resumeinfo added, as the bookshelf would send it.
		Robolectric.buildActivity(ViewerMainActivity.class, new Intent(intent).putExtra("resumeinfo", resume)).setup();
		assertEquals("ltr", ViewerMainActivity.mYPubManager.getPageProgressionDirection());
		assertEquals(0, ViewerMainActivity.awesomePager.getCurrentItem());
	}

	/**
	 * The values set here must reach the viewer window, and the reset must bring back the
	 * defaults.
	 */
	@Test
	public void viewerAppliesSavedSettings() throws Exception {
		ActivityController<ViewerMainActivity> viewer =
				Robolectric.buildActivity(ViewerMainActivity.class, book.downloadBook(false)).setup();
		SettingsActivity settings = openSettings(viewer);

		// 自動ページめくりをオンにして2秒、明るさ60、横向き
		CheckBox auto = (CheckBox) settings.findViewById(R.id.checkboxSetting_AutoSpeed);
		auto.performClick();
		assertEquals("オン", auto.getText().toString());
		((SeekBar) settings.findViewById(R.id.Setting_AutoSpeed)).setProgress(2);
		assertEquals("2秒", ((TextView) settings.findViewById(R.id.Setting_usersetteing_speed)).getText().toString());
		((SeekBar) settings.findViewById(R.id.Setting_Brightness)).setProgress(60);
		((RadioButton) settings.findViewById(R.id.Option1)).performClick();
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		viewer.resume();

		ViewerMainActivity activity = viewer.get();
		// Seek bar 60 shows up as window brightness 0.7. The default of 40 shows up as 0.5 further
		// down.
		assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(MainApplication.isAutospeed());
		assertEquals(View.VISIBLE, activity.mProgressBar.getVisibility());
		assertEquals(1, activity.position2Page(ViewerMainActivity.awesomePager.getCurrentItem(), true));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, activity.position2Page(ViewerMainActivity.awesomePager.getCurrentItem(), true));
		// Five seconds covers more than one 2-second turn. With 3 pages the viewer stays on page
		// 3, and the progress bar is expected to be hidden by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(3, activity.position2Page(ViewerMainActivity.awesomePager.getCurrentItem(), true));
		assertEquals(View.GONE, activity.mProgressBar.getVisibility());

		// 初期設定に戻して戻ると、ビューアーも初期値(明るさ40、自動ページめくりなし)
		settings = openSettings(viewer);
		settings.findViewById(R.id.Setting_Default).performClick();
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		viewer.resume();
		assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		assertFalse(MainApplication.isAutospeed());
	}

	@Test
	public void sendsLogWithAttachment() throws Exception {
		SettingsActivity settings = openSettings(Robolectric.buildActivity(ViewerMainActivity.class, book.downloadBook(false)).setup());
		sendLog(settings);
		assertEquals("ログを送信しました。", ShadowToast.getTextOfLatestToast());

		File[] received = mails.listFiles();
		assertEquals(1, received.length);
		try (InputStream in = new FileInputStream(received[0])) {
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), in);
			assertTrue(message.getSubject().endsWith("User send error log file."));
			// Part 0 is the text body and part 1 is the attached log.
			Part log = ((Multipart) message.getContent()).getBodyPart(1);
			assertEquals(new File(Const.getLogFile()).getName(), log.getFileName());
			assertTrue(Part.ATTACHMENT.equals(log.getDisposition()));
			assertTrue(new String(log.getInputStream().readAllBytes(), "UTF-8").contains("open = "));
		}
	}

	/**
	 * A second send right after the first must show the refusal toast and must send no mail.
	 */
	@Test
	public void secondSendWithinHourIsRefused() throws Exception {
		SettingsActivity settings = openSettings(Robolectric.buildActivity(ViewerMainActivity.class, book.downloadBook(false)).setup());
		sendLog(settings);
		assertEquals(1, mails.listFiles().length);

		// Cleared so the latest toast is the refusal and not the earlier success message.
		ShadowToast.reset();
		settings.findViewById(R.id.Info_dialog_SendLogFile).performClick();
		// Only the start of the text is checked, because the minutes left depend on timing.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ログは1時間に1回まで送信できます。(あと59分"));
		// Just waits one second, so that a mail sent anyway would have time to arrive before the
		// count below.
		AppHost.waitFor(() -> false, 1000);
		assertEquals(1, mails.listFiles().length);
	}

	/** メニューの設定ボタンで設定画面を開く(ビューアーは裏に回る) */
	private static SettingsActivity openSettings(ActivityController<ViewerMainActivity> viewer) throws Exception {
		((View) ViewerMainActivity.mMenuPopup.getRootView()).findViewById(R.id.bottom_menubutton1).performClick();
		// The settings screen comes to the front, so the viewer goes through pause as on a device.
		// AppHost.next gives the started activity, waiting up to 5 seconds.
		viewer.pause();
		return (SettingsActivity) AppHost.next(viewer.get(), 5000);
	}

	/** ログ送信ボタンを押し、送信が終わる(ボタンが戻る)まで待つ */
	private static void sendLog(SettingsActivity settings) {
		// Cleared so the wait below sees only the toast from this send.
		ShadowToast.reset();
		settings.findViewById(R.id.Info_dialog_SendLogFile).performClick();
		// The send runs in the background. Any toast ends the wait, and callers check its text.
		assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null, 20000));
	}
}
