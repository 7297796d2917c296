/*
 * Runs the comic viewer. onCreate loads settings and launch data, rejects listed bad apps,
 * installs the decryption keys and opens the EPUB through YPubManager, then builds the pager, menu
 * and table of contents. A YErrorException during that setup shows a message and stops, leaving
 * mMenuPopup null, and later callbacks test for null before touching viewer state. Pages are
 * addressed three ways: pager position, reading index from 0 and single-page number from 1. The
 * static helpers convert between them using the page count, spread mode, start offset and binding
 * direction.
 */
package jp.norvemex.sysalor.comicviewer;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.yahoo.android.common.Base64;

import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.controls.CommonViewer;
import jp.norvemex.sysalor.comicviewer.controls.CustomImageView;
import jp.norvemex.sysalor.comicviewer.controls.PageScrollView;
import jp.norvemex.sysalor.comicviewer.model.ContentsDRMData;
import jp.norvemex.sysalor.comicviewer.model.ContentsDRMUserData;
import jp.norvemex.sysalor.comicviewer.model.RMCpubContentsInfo;
import jp.norvemex.sysalor.comicviewer.model.ViewPagerEx;
import jp.norvemex.sysalor.comicviewer.model.YPubManager;
import jp.norvemex.sysalor.comicviewer.util.Const;
import jp.norvemex.sysalor.comicviewer.util.MonochromeTask;
import jp.norvemex.sysalor.comicviewer.util.Utility;
import jp.norvemex.sysalor.comicviewer.util.YErrorException;

/**
 * コミックビューアーのメイン画面。
 * 本棚(BookshelfBaseFragment.startViewerActivity)から起動され、書籍を1ページ表示(縦画面)または見開き表示(横画面)で表示する。
 * 閉じるときは contentId と resumeinfo を結果として返す(次の巻へ進むときは contentnextId も)。
 * ページャーの位置は、右綴じ(rtl)では読む順と逆になる(右へめくると次のページ)。
 */
public class ViewerMainActivity extends BaseActivity {
	/** 縦画面か(true:縦=1ページ表示、false:横=見開き表示) */
	public static boolean mPortrait = true;
	/** 画面サイズ(RMCpubContentsInfoを作る前に設定する) */
	public static DisplayMetrics mDisplayMetrics;
	/** 表示中の書籍(MainApplication.mYPubManagerと同じもの) */
	public static YPubManager mYPubManager;
	/** ページャー */
	public static ViewPagerEx awesomePager;
	/** 目次のドロワー */
	public static DrawerLayout mDrawer;
	/** ページのダウンロード要求の待ち行列 */
	public static ArrayList<Integer> mDownloadCue = new ArrayList<Integer>();
	/** ヘッダー・フッターのメニュー */
	public static ViewerMenu mMenuPopup;
	/** ページャーのページ数(1ページ表示ではページ数、見開き表示では見開きの数) */
	private static int NUM_AWESOME_VIEWS;

	/** 自動ページめくりの進捗 */
	public ProgressBar mProgressBar;
	/** バージョン文字列(Utility.setDeviceDataが設定する) */
	public String versionString;
	/** レジュームするページ(1ページ表示でのページ番号。なければ0) */
	private int mResumePage;
	/** レジュームする綴じ方向(前回閉じたときの方向。設定画面で変えられる。なければnull) */
	private String mResumeDirection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static menu is cleared before anything can fail. onBackPressed, onResume, onPause
		// and onConfigurationChanged treat null as a viewer that never finished opening.
		mMenuPopup = null;
		// ユーザー設定の読み込み(設定画面が使う)
		onMainServiceConnected();
		// 画面サイズと向き
		setDisplayData();
		// 起動情報の取得
		Utility.initdata(this);
		Utility.setDeviceData(this);
		try {
			// 不正アプリのチェック
			if (getAllBadApklist()) {
				throw new YErrorException(this, "E1113");
			}
			// openBook applies mResumeDirection only if it has already been set by this point.
			openBook();
		} catch (YErrorException e) {
			e.showMessage(this);
			e.outputErrorInfo();
			// Returning here leaves the content view unset and mMenuPopup null, so only the error
			// message is shown.
			return;
		}

		setContentView(R.layout.viewer);
		mDrawer = (DrawerLayout) findViewById(R.id.body_DrawerLayout);
		mProgressBar = (ProgressBar) findViewById(R.id.ProgressBarPic);
		awesomePager = (ViewPagerEx) findViewById(R.id.awesomepager);
		awesomePager.setViewerMainActivity(this);
		// Mode 0 is the default display: one page in portrait and a spread in landscape, as
		// decided by isSpread.
		ViewPagerEx.viewerMode_shuueisha = 0;

		// メニュー(画面上端を基準に表示する)
		mMenuPopup = new ViewerMenu(mProgressBar);
		mMenuPopup.setViewerActivity(this);
		mMenuPopup.setTitle(mYPubManager.mYPubContentInfo.getTitel());
		mMenuPopup.setAuthor(mYPubManager.mYPubContentInfo.getAuthor());
		mMenuPopup.setPageDirection(isRtl());
		mMenuPopup.setHeaderBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeViewer(null);
			}
		});

		setToc();

		// The page count must be set before the seek bar maximum and the adapter, because both
		// read NUM_AWESOME_VIEWS.
		setNUM_AWESOME_VIEWS();
		mMenuPopup.setPageSeekBarMax(NUM_AWESOME_VIEWS);
		awesomePager.setAdapter(new AwesomePagerAdapter());
		// Every selected position updates both the book's current page and the seek bar, through
		// setCurrentPageNo.
		awesomePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setCurrentPageNo(position);
			}
		});
		// In a right-to-left book, page 1 maps to the last pager position. For example, with 10
		// positions it is position 9, because position2Index reverses the order.
		showSinglePage(1);

		// The user is asked only for a resume page beyond the first and within getPageExCount.
		// Page 0, from a missing or unparsable resume string, skips the dialog.
		if (mResumePage > 1 && mResumePage <= mYPubManager.mYPubContentInfo.getPageExCount()) {
			showResumeDialog();
		}
	}

	/**
	 * 鍵を設定して書籍を開く。
	 * 鍵は 個別鍵(共通鍵で暗号化) → コンテンツ鍵(個別鍵で暗号化) の順に復号する。
	 */
	private void openBook() throws YErrorException {
		try {
			if (MainApplication.getUkey() == null) {
				// 無料・おすすめの本(パッケージ種別1/4)にはユーザー鍵が渡されない: コンテンツ鍵は共通鍵で包まれている
				Const.setCommonUserKey(Base64.encodeBytes(Const.getCommonKey()));
				Const.setCommonUserIV(Base64.encodeBytes(Const.getCommonIV()));
			} else {
				ContentsDRMUserData.setUserKeywitoutXml(MainApplication.getUkey(), MainApplication.getUiv());
			}
		} catch (Exception e) {
			YErrorException ex = new YErrorException(e);
			// Failures in the user key step are reported as E1305 and failures in the content key
			// step as E1406, so the two steps can be told apart.
			ex.setErrorNumber(this, "E1305");
			throw ex;
		}
		try {
			ContentsDRMData.setContentsKeywitoutXml(MainApplication.getCkey(), MainApplication.getCiv());
		} catch (Exception e) {
			YErrorException ex = new YErrorException(e);
			ex.setErrorNumber(this, "E1406");
			throw ex;
		}
		// <path>/<contentId>-<contentsversion>.epub と配信情報(api)から開く。lunchmodeが0以外ならページは<path>以下のファイル
		String filename = MainApplication.getRootPathimj() + File.separator
				+ String.format(Const.FilePath.EpubFileName, MainApplication.getContentsId(), MainApplication.getContentsversion());
		MainApplication.mLog.info("open = " + filename);
		// The instance is also published through MainApplication, so other code sees the same open
		// book.
		mYPubManager = new YPubManager(this, filename, MainApplication.getContentsId(), MainApplication.getUkey(),
				MainApplication.getViewermodeimj(), MainApplication.getTmpapi());
		MainApplication.mYPubManager = mYPubManager;
		// container.xmlが読めない(壊れた)EPUB
		if (mYPubManager.getContainerXmlFullPath() == null) {
			throw new YErrorException(this, "E1501");
		}
		// 前回閉じたときの綴じ方向(設定画面で変えたもの)で開く
		if (mResumeDirection != null) {
			mYPubManager.setPageProgressionDirection(mResumeDirection);
		}
	}

	/**
	 * 画面サイズと向きを取得する
	 */
	private void setDisplayData() {
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		// Any orientation other than landscape, including undefined, counts as portrait.
		mPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * 目次(RMCpubContentsInfo.getIndexList)をドロワーのリストに表示する
	 */
	private void setToc() {
		final ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// Rows follow the iteration order of the map from getIndexList. Keys are page numbers as
		// strings and values are titles.
		for (Map.Entry<String, String> index : RMCpubContentsInfo.getIndexList().entrySet()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", index.getValue());
			row.put("page", index.getKey());
			rows.add(row);
		}
		ListView toc = (ListView) findViewById(R.id.Tocdrawer);
		toc.setAdapter(new SimpleAdapter(this, rows, R.layout.viewer_navigation_rightlist_raw,
				new String[] { "title", "page" }, new int[] { R.id.pageTitle_navi, R.id.pagenum_navi }));
		toc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawer.closeDrawer(parent);
				try {
					// Spaces around the key are trimmed before parsing. The value is a single-page
					// number, so showSinglePage maps it correctly in spread mode too.
					showSinglePage(Integer.parseInt(rows.get(position).get("page").trim()));
				} catch (NumberFormatException e) {
					// ページ番号でない目次は移動しない
				}
			}
		});
	}

	/**
	 * レジュームの確認ダイアログ
	 */
	private void showResumeDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.viewer_custom_dialog_resume);
		((TextView) dialog.findViewById(R.id.Resume_message)).setText(getString(R.string.viewer_Resume_message, mResumePage));
		dialog.findViewById(R.id.ResumeStart_Btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Jumps to the resume page. The other button only closes the dialog, so the book
				// stays at page 1.
				showSinglePage(mResumePage);
			}
		});
		dialog.findViewById(R.id.FirstStart_Btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * レジューム情報を受け取る。形式は Const.ResumeDataFormat(ページ番号.全ページ数.綴じ方向)
	 */
	public void setResumeData(String resumeinfo) {
		// Both values are reset first, so a null or malformed string means no resume rather than
		// values left over from before.
		mResumePage = 0;
		mResumeDirection = null;
		if (resumeinfo != null) {
			// For example, "12.80.rtl" gives page 12 and direction "rtl". An empty string yields
			// one empty part, which fails to parse and leaves the page at 0. Fewer than three
			// parts leave the direction null.
			String[] resume = resumeinfo.split("\\.");
			try {
				mResumePage = Integer.parseInt(resume[0]);
			} catch (NumberFormatException e) {
				// レジュームしない
			}
			if (resume.length > 2) {
				mResumeDirection = resume[2];
			}
		}
	}

	/**
	 * 次の巻の案内ダイアログ。ボタンで閉じて、本棚に次の巻のストアの詳細画面を開かせる
	 */
	private void showNextContentDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.viewer_custom_dialog);
		dialog.findViewById(R.id.isNextContentButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The next-volume URL is returned as contentnextId, so the bookshelf opens it
				// rather than the viewer.
				closeViewer(MainApplication.getNextgoodsurldata());
			}
		});
		dialog.show();
	}

	/**
	 * 戻るボタン・戻るキーで閉じる。閉じるときに表示中のページを返す
	 * @param contentNextId 次の巻の詳細画面のURL(本棚が開く。なければnull)
	 */
	private void closeViewer(String contentNextId) {
		Intent intent = new Intent();
		intent.putExtra("contentId", MainApplication.getContentsId());
		intent.putExtra("contentnextId", contentNextId);
		// The resume string records the current single-page number, the page count and the current
		// direction, in the form that setResumeData splits back apart.
		intent.putExtra("resumeinfo", String.format(Const.ResumeDataFormat, currentSinglePage(),
				mYPubManager.mYPubContentInfo.getPageExCount(), mYPubManager.getPageProgressionDirection()));
		setResult(RESULT_OK, intent);
		mMenuPopup.dismiss();
		finish();
	}

	@Override
	public void onBackPressed() {
		// mMenuPopup is null only when setup did not finish, so the default back handling applies.
		if (mMenuPopup == null) {
			super.onBackPressed();
			return;
		}
		View toc = findViewById(R.id.Tocdrawer);
		// An open table of contents is closed first, and only the next back press leaves the
		// viewer.
		if (mDrawer.isDrawerOpen(toc)) {
			mDrawer.closeDrawer(toc);
		} else {
			closeViewer(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 設定画面で保存した設定(明るさ、画面の向き、自動ページめくり)を読み直して反映
		onMainServiceConnected();
		changeBrightness();
		setOrientation(mUserSettings.Orientation);
		// Automatic turning restarts on each resume when enabled, and onPause stops it, so no turn
		// is posted while the activity is in the background.
		if (mMenuPopup != null && mUserSettings.AutoSpeed_Option) {
			startAutoTurn();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMenuPopup != null) {
			stopAutoTurn();
		}
	}

	// ------------------------------------------------------------ 自動ページめくり

	/** 設定の秒数ごとに読む順で次のページへめくる。最後のページで止める */
	private final Runnable mAutoTurn = new Runnable() {
		@Override
		public void run() {
			// The next page in reading order is one position to the left in a right-to-left book,
			// and one to the right otherwise.
			int next = awesomePager.getCurrentItem() + (isRtl() ? -1 : 1);
			// Turning stops at the end of the book: position 0 when right-to-left, the last
			// position otherwise.
			if (next < 0 || next >= NUM_AWESOME_VIEWS) {
				stopAutoTurn();
				return;
			}
			awesomePager.setCurrentItem(next, true);
			// Progress is the reading index plus one, out of the NUM_AWESOME_VIEWS maximum set in
			// startAutoTurn.
			mProgressBar.setProgress(position2Index(next) + 1);
			// The delay is the speed setting in seconds, at least one second. A setting of 0 or
			// less still waits 1000 ms.
			awesomePager.postDelayed(this, Math.max(1, getAutospeed()) * 1000L);
		}
	};

	/** 自動ページめくりを始める(進捗バーに読んだページ数を表示) */
	private void startAutoTurn() {
		MainApplication.setAutospeed(true);
		mProgressBar.setMax(NUM_AWESOME_VIEWS);
		mProgressBar.setProgress(position2Index(awesomePager.getCurrentItem()) + 1);
		mProgressBar.setVisibility(View.VISIBLE);
		awesomePager.postDelayed(mAutoTurn, Math.max(1, getAutospeed()) * 1000L);
	}

	/** 自動ページめくりを止める */
	private void stopAutoTurn() {
		MainApplication.setAutospeed(false);
		mProgressBar.setVisibility(View.GONE);
		// Removing the callback cancels any pending turn, and the static autospeed flag mirrors
		// whether turning is running.
		awesomePager.removeCallbacks(mAutoTurn);
	}

	/**
	 * 画面の向きが変わったら1ページ表示と見開き表示を切り替える(表示中のページは保つ)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mMenuPopup == null) {
			return;
		}
		// The single-page number is read before the mode changes, because the same position shows
		// a different page after switching between single and spread display.
		int page = currentSinglePage();
		setDisplayData();
		// The one-side mode is reset, so the new orientation opens in its default display.
		ViewPagerEx.viewerMode_shuueisha = 0;
		awesomePager.setOrientation(LinearLayout.HORIZONTAL);
		setNUM_AWESOME_VIEWS();
		mMenuPopup.setPageSeekBarMax(NUM_AWESOME_VIEWS);
		dataSetChanged(singlePage2Position(page));
	}

	// ------------------------------------------------------------ ページ番号

	public YPubManager getmYPubManager() {
		return mYPubManager;
	}

	public static int getNUM_AWESOME_VIEWS() {
		return NUM_AWESOME_VIEWS;
	}

	/**
	 * 表示モード(縦横、1ページ/見開き)に合わせてページャーのページ数を設定する
	 */
	public void setNUM_AWESOME_VIEWS() {
		int count = mYPubManager.mYPubContentInfo.getPageCount();
		// Spread count: 9 pages with offset 1 gives (9+1+1)/2 = 5, with a lone first page. With
		// offset 0 it gives (9+0+1)/2 = 5, with a lone last page.
		NUM_AWESOME_VIEWS = isSpread() ? (count + getStartOffset() + 1) / 2 : count;
	}

	/**
	 * ページャーを作り直して指定の位置を表示する
	 */
	public static void dataSetChanged(int page) {
		// Setting the page number after the rebuild keeps the book and the seek bar in step with
		// the new position.
		awesomePager.dataSetChanged(page);
		setCurrentPageNo(page);
	}

	/**
	 * ページャーの位置 → 表示するページ番号(見開き表示では見開きの番号。1から)
	 * @param isMax 呼び出し側との互換のための引数(使わない)
	 */
	public int position2Page(int pos, boolean isMax) {
		return position2Index(pos) + 1;
	}

	/** 見開き表示か */
	private static boolean isSpread() {
		if (mPortrait) {
			// In portrait, a spread is used only for OMF content with a one-side mode set. In
			// landscape, only mode 0 shows spreads, and other modes show one side of the two-side
			// layout.
			return mYPubManager.isOmfContents() && ViewPagerEx.viewerMode_shuueisha != 0;
		}
		return ViewPagerEx.viewerMode_shuueisha == 0;
	}

	/** 右綴じ(右から左へ読む)か */
	private static boolean isRtl() {
		// Any direction other than "ltr" (case ignored), including null, counts as right-to-left.
		return !"ltr".equalsIgnoreCase(mYPubManager.getPageProgressionDirection());
	}

	/** 最初の見開きが1ページだけ(左側から始まる)なら1 */
	private static int getStartOffset() {
		return "1".equals(mYPubManager.getStartPageSpread()) ? 1 : 0;
	}

	/** ページャーの位置 ⇔ 読む順の番号(0から)。右綴じでは逆順 */
	private static int position2Index(int position) {
		// The mapping is its own inverse. With 5 positions in a right-to-left book, position 0 is
		// index 4 and index 4 is position 0.
		return isRtl() ? NUM_AWESOME_VIEWS - 1 - position : position;
	}

	/** 1ページ表示でのページ番号(1から) → ページャーの位置 */
	private static int singlePage2Position(int page) {
		// With offset 1, page 1 gives (0+1)/2 = 0 and page 2 gives (1+1)/2 = 1. Pages out of range
		// are clamped to the first or last index before reversing.
		int index = isSpread() ? (page - 1 + getStartOffset()) / 2 : page - 1;
		return position2Index(Math.max(0, Math.min(index, NUM_AWESOME_VIEWS - 1)));
	}

	/** 表示中のページの、1ページ表示でのページ番号(1から) */
	private static int currentSinglePage() {
		int index = position2Index(awesomePager.getCurrentItem());
		// Returns the first page of the spread. With offset 1, index 2 gives 2*2+1-1 = 4, and
		// index 0 would give 0, which is raised to 1.
		return isSpread() ? Math.max(1, index * 2 + 1 - getStartOffset()) : index + 1;
	}

	/** 1ページ表示でのページ番号(1から)のページを表示する */
	private void showSinglePage(int page) {
		int position = singlePage2Position(page);
		// The page number is set directly because the page change listener does not fire when the
		// position is already current.
		awesomePager.setCurrentItem(position, false);
		setCurrentPageNo(position);
	}

	/** 表示中のページ番号を書籍とシークバーに設定する */
	private static void setCurrentPageNo(int position) {
		// The stored number is the reading index plus one, which is the spread number when in
		// spread mode.
		int page = position2Index(position) + 1;
		mYPubManager.setmCurrentPageNo(page);
		mMenuPopup.setCurrentPage(page);
	}

	/**
	 * シークバーで選んだページへ移動する
	 */
	public void setPagefromSeekBar() {
		// The seek bar value is a reading number from 1, turned into a pager position. The page
		// change listener then updates the page number.
		awesomePager.setCurrentItem(position2Index(mMenuPopup.getCurrentPage() - 1), false);
	}

	// ------------------------------------------------------------ ページの読み込み(MonochromeTaskのバックグラウンドスレッドから)

	/**
	 * 1ページ表示のページを読み込む
	 * @param pos ページ(読む順、0から)
	 */
	public CommonViewer loadOnePage(int pos, CommonViewer v, ProgressBar pb) {
		loadPage(v, pos, pb);
		return v;
	}

	/**
	 * 見開きの片側のページを読み込む
	 * @param side 0:見開きの先のページ(左開きでは左、右開きでは右) 1:後のページ
	 * @param basePos 見開き表示では見開きの番号×2、それ以外はページ(読む順、0から)
	 * @param spread 見開き表示か
	 */
	public CommonViewer loadOnePageOfTwo(int side, CommonViewer v, int basePos, boolean spread, ProgressBar pb) {
		v.setPos(side);
		// With offset 1, spread 2 has basePos 4 and loads 0-based pages 3 and 4. In the first
		// spread, side 0 gives -1, which loadPage skips, so that side stays empty.
		loadPage(v, spread ? basePos + side - getStartOffset() : basePos, pb);
		return v;
	}

	private void loadPage(CommonViewer v, int page, final ProgressBar pb) {
		try {
			// Pages outside 0 to the page count minus 1 are not loaded, but the progress bar is
			// still hidden.
			if (page >= 0 && page < mYPubManager.mYPubContentInfo.getPageCount()) {
				v.loadPageData(mYPubManager, page);
			}
		} catch (Exception e) {
			final YErrorException ex = new YErrorException(e);
			// The error is shown on the UI thread, because this method runs on a background
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ex.setErrorNumber(ViewerMainActivity.this, "E1503");
					ex.showMessage(ViewerMainActivity.this);
					ex.outputErrorInfo();
				}
			});
		}
		if (pb != null) {
			// The progress bar is hidden on the UI thread whether the page loaded, was skipped or
			// failed.
			pb.post(new Runnable() {
				@Override
				public void run() {
					pb.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * ページャーのアダプター。ページごとに PageScrollView → ページのレイアウト → CustomImageView を作る
	 */
	private class AwesomePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return NUM_AWESOME_VIEWS;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Spread mode uses the two-page layout. Otherwise portrait uses the single-page layout
			// and landscape the two-side layout with one side hidden.
			int layoutId = isSpread() ? R.layout.viewer_twopage
					: mPortrait ? R.layout.viewer_onepage : R.layout.viewer_two_onepage;
			RelativeLayout page = (RelativeLayout) getLayoutInflater().inflate(layoutId, null);
			RelativeLayout left = (RelativeLayout) page.findViewById(R.id.LayoutLeft);
			// A layout without a left container is a single-page layout and gets one image view.
			if (left == null) {
				addPageView(page, R.id.pageView1, position);
			} else {
				RelativeLayout right = (RelativeLayout) page.findViewById(R.id.LayoutRight);
				addPageView(left, R.id.pageView1, position);
				addPageView(right, R.id.pageView2, position);
				if (layoutId == R.layout.viewer_two_onepage) {
					// 見開きの片側表示(1:左側 2:右側)
					(ViewPagerEx.viewerMode_shuueisha == 1 ? right : left).setVisibility(View.GONE);
				}
			}
			PageScrollView scrollView = new PageScrollView(ViewerMainActivity.this);
			scrollView.setTag(position);
			scrollView.setFillViewport(true);
			scrollView.addView(page);
			container.addView(scrollView);
			// A background MonochromeTask fills in the page content, given the reading index, so
			// the image arrives after the view is attached.
			new MonochromeTask(ViewerMainActivity.this, page).execute(String.valueOf(position2Index(position)));
			return scrollView;
		}

		private void addPageView(RelativeLayout parent, int id, int position) {
			CustomImageView view = new CustomImageView(ViewerMainActivity.this);
			view.setId(id);
			view.setTag(position);
			parent.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			awesomePager.setCustomImageView(view);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the scroll view itself, so comparing identity is enough.
			return view == object;
		}
	}

	// ------------------------------------------------------------ タッチ(CustomImageViewから)

	public boolean onDownfromView(MotionEvent e) {
		// Returning false reports down, double-tap and scroll events as not handled here.
		return false;
	}

	public boolean onDoubleTapfromView(MotionEvent e) {
		return false;
	}

	public boolean onScrollfromView(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	/**
	 * 横方向のフリックでページをめくる(左へ払うと右隣、右へ払うと左隣のページ)
	 */
	public boolean onFlingfromView(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Mostly vertical flings are ignored. For example, velocityX -900 with velocityY 300 is a
		// left swipe and moves one position right.
		if (Math.abs(velocityX) <= Math.abs(velocityY)) {
			return false;
		}
		turnPage(awesomePager.getCurrentItem() + (velocityX < 0 ? 1 : -1));
		return true;
	}

	/**
	 * タップ: 画面の左1/3で左隣、右1/3で右隣のページへ。中央でメニューの表示・非表示
	 */
	public boolean onSingleTapConfirmedfromView(MotionEvent e, CustomImageView view) {
		float x = e.getRawX();
		// The thirds use the raw screen x and the width from setDisplayData. On a 1080-pixel
		// screen, x below 360 goes left and x above 720 goes right.
		if (x < mDisplayMetrics.widthPixels / 3) {
			turnPage(awesomePager.getCurrentItem() - 1);
		} else if (x > mDisplayMetrics.widthPixels * 2 / 3) {
			turnPage(awesomePager.getCurrentItem() + 1);
		} else {
			mMenuPopup.show();
			// The status bar is shown while the menu is visible and hidden by full screen
			// otherwise.
			showStatusbar(mMenuPopup.isShowing());
		}
		return true;
	}

	/**
	 * ページャーの位置へめくる。最後のページより先へめくったときは、次の巻があれば案内する
	 */
	private void turnPage(int position) {
		// Past the end in reading order means position at or beyond the count when left-to-right,
		// and position -1 when right-to-left, which maps to an index equal to the count. Without a
		// next volume, the position is passed to the pager unchanged.
		if (position2Index(position) >= NUM_AWESOME_VIEWS && !TextUtils.isEmpty(MainApplication.getNextgoodsurldata())) {
			showNextContentDialog();
		} else {
			awesomePager.setCurrentItem(position, true);
		}
	}

	/**
	 * ステータスバーの表示・非表示
	 */
	public void showStatusbar(boolean show) {
		if (show) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * 設定画面を開く
	 */
	public void startSetting() {
		mMenuPopup.dismiss();
		// The menu is dismissed before settings open, and onResume reloads the saved settings on
		// return.
		startActivity(new Intent(this, SettingsActivity.class));
	}
}
