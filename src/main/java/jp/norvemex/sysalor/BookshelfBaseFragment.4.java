package jp.norvemex.sysalor;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import jp.norvemex.sysalor.adapter.LeftMenuAdapter;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.downloadservice.DownloadService;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.sqlite.SQLiteManager;
import jp.norvemex.sysalor.util.Utility;

/**
 * 書棚のベースFragment
 */
public class BookshelfBaseFragment extends Fragment implements ServiceConnection, View.OnClickListener {
    // ダウンロードサービス
    protected DownloadService mDownloadService;

    // DB
    protected SQLiteManager mSqlManager;

    // インフレータ
    protected LayoutInflater mInflater;

    // コンテキスト
    protected Context mContext;

    // 個別商品のデータ
    protected ArrayList<BookManageItem> mItems;

    // 書店ID
    protected String mShopId;

    // メニューが開いているかフラグ
    protected boolean mIsOpenMenu = false;

    // リストが開いているかのフラグ
    protected boolean mIsOpenArrangement = false;

    // グリッド型かフラグ
    protected boolean mIsGrid = true;

    // メインレイアウトのサイズ
    protected int mDisplayWidth = 0;
    protected int mDisplayHeight = 0;

    // メインレイアウトの初期中心X座標
    protected int mMainLayoutDefaultX = Integer.MAX_VALUE;

    // メインレイアウト
    protected RelativeLayout mMainLayout = null;

    // 左メニュー
    protected LinearLayout mMenuLayout = null;
    protected int mMenuMoveWidth = 0;

    // 右リスト
    protected ScrollView mArrangementLayout = null;
    protected int mArrangementMoveWidth = 0;

    // リスト関連
    protected ListView mMenuList = null;

    // ユーザ名
    protected String mUserId = "guest";

    // ダイアログ
    private ProgressDialog mDialog = null;

    /**
     * 書店サイトの詳細画面へ遷移
     * 
     * @param shousaiUrl 詳細画面のURL
     */
    public void toStoreShousai(String shousaiUrl) {

        // parseに送信
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("shopid", Utility.CommonMethod
                .shopId2String(((MainApplication) getActivity().getApplication()).getLoginInfo()
                        .getShopId()));
        dimensions.put("currentscreen", "viewer");
        dimensions.put("urlscheme", shousaiUrl);
        dimensions.put("appmode",
                Utility.CommonMethod.appmode2String(getActivity().getApplication()));
        ParseAnalytics.trackEvent("URLSchemeProcess", dimensions);

        // 提携アプリ向け処理
        if (((MainApplication) getActivity()
                .getApplication()).getLoginInfo().getShopId().equals("1")) {

            boolean scanAvailable = Utility.isAppAvailable(mContext,
                    "com.leopalace21.android.leonet.ACTION_START_LEONET_APP");
            if (scanAvailable) {
                // 提携アプリを起動
                Intent intent = new Intent("com.leopalace21.android.leonet.ACTION_START_LEONET_APP");
                intent.putExtra("shopid", mShopId);
                intent.putExtra("userid", ((MainApplication) getActivity()
                        .getApplication())
                        .getLoginInfo()
                        .getUrlSchemaId());
                intent.putExtra("url", shousaiUrl);
                intent.putExtra("mode", "2");
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            } else {
                try {
                    // 提携アプリのGoogle Playのページへ飛ばす
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.leopalace21.android.leonet"));
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                } catch (ActivityNotFoundException e) {
                    // Google Play未インストール時はブラウザ起動
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.leopalace21.android.leonet"));
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                }

            }
        } else {
            // ブラウザを起動
            Uri uri = Uri.parse(shousaiUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * 書店サイトへ遷移
     * 
     * @param url 提携アプリに渡すURL（nullまたは空なら渡さない）
     */
    public void toStore(String url) {

        // parseに送信
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("shopid", Utility.CommonMethod
                .shopId2String(((MainApplication) getActivity().getApplication()).getLoginInfo()
                        .getShopId()));
        dimensions.put("currentscreen", "bookshelf");
        dimensions.put("appmode",
                Utility.CommonMethod.appmode2String(getActivity().getApplication()));
        // 提携アプリモード時に書店リンク処理
        if (((MainApplication) getActivity()
                .getApplication()).getLoginInfo().getShopId().equals("1")) {
            // parseに送信
            dimensions.put("urlscheme",
                    "http://partner-a.bookstore.example/");
            boolean scanAvailable = Utility.isAppAvailable(mContext,
                    "com.leopalace21.android.leonet.ACTION_START_LEONET_APP");
            if (scanAvailable) {
                // 提携アプリを起動
                Intent intent = new Intent("com.leopalace21.android.leonet.ACTION_START_LEONET_APP");
                String urlSchemaId = ((MainApplication) getActivity().getApplication())
                        .getLoginInfo()
                        .getUrlSchemaId();
                intent.putExtra("shopid", mShopId);
                intent.putExtra("userid", urlSchemaId);
                intent.putExtra("mode", "0");
                if (!Utility.isNullOrEmpty(url)) {
                    intent.putExtra("url", url);
                }
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);

            } else {

                String pkgString = "com.leopalace21.android.leonet";
                try {
                    // 提携アプリのGoogle Playのページへ飛ばす
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + pkgString));
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                } catch (ActivityNotFoundException e) {
                    // Google Play未インストール時はブラウザ起動
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + pkgString));
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                }
            }
        } else {
            Uri uri = null;
            // 書店IDに応じて開くサイトを切り替える
            switch (Integer.parseInt(((MainApplication) getActivity().getApplication())
                    .getLoginInfo()
                    .getShopId())) {
                case 3:
                    dimensions.put("urlscheme",
                            "http://partner-b.bookstore.example/");
                    uri = Uri.parse("http://partner-b.bookstore.example/");
                    break;

                default:
                    dimensions.put("urlscheme", "http://bookstore.example/");
                    uri = Uri.parse("http://bookstore.example/");
                        break;
            }

            // ブラウザを起動
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
            getActivity().overridePendingTransition(0, 0);
        }

        // parseに送信
        ParseAnalytics.trackEvent("URLSchemeProcess", dimensions);
    }

    /**
     * スライド画面のリスナーセット
     */
    public void setSlideLayoutClick() {
        // 書店ボタンのリスナー
        getActivity().findViewById(R.id.topRightButton)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        toStore(null);
                    }
                });

        // メニューボタンのリスナー
        getActivity().findViewById(R.id.menuImage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Rect r = new Rect();
                mMainLayout.getGlobalVisibleRect(r);

                if (mMainLayoutDefaultX == Integer.MAX_VALUE) {
                    mMainLayoutDefaultX = r.centerX();
                }

                // トップ画面時のみスライド画面の状態を初期化する処理を行う
                if (r.centerX() == mMainLayoutDefaultX) {
                    setSlideMenuDefault();
                }

                // スライドわくを開いている場合以外のみの処理
                if (!mIsOpenArrangement) {
                    if (mIsOpenMenu) {
                        closeMenu(300);
                    } else {
                        openMenu(300);
                    }
                }
            }
        });
    }

    /**
     * メインレイアウトのタッチを受け付けるようにする
     */
    protected void ableMainLayout() {
        LinearLayout disableMainLayout = (LinearLayout) getActivity().findViewById(
                R.id.disableMainLayout);
        ImageView recentMore = (ImageView) getActivity().findViewById(R.id.recentMore);
        if (disableMainLayout != null && recentMore != null) {
            disableMainLayout.setVisibility(View.GONE);
            recentMore.setFocusable(true);
            recentMore.setClickable(true);
        }
    }

    /**
     * メインレイアウトのタッチを受け付けないようにする
     */
    protected void disableMainLayout() {
        LinearLayout disableMainLayout = (LinearLayout) getActivity().findViewById(
                R.id.disableMainLayout);
        ImageView recentMore = (ImageView) getActivity().findViewById(R.id.recentMore);
        if (disableMainLayout != null && recentMore != null) {
            disableMainLayout.setVisibility(View.VISIBLE);
            recentMore.setFocusable(false);
            recentMore.setClickable(false);
        }
    }

    /**
     * メニューの状態をリセットする
     */
    protected void setSlideMenuDefault() {
        mIsOpenMenu = false;
        mIsOpenArrangement = false;

        // メインレイアウトのタッチを受け付けるようにする
        ableMainLayout();
    }

    /**
     * スライドわくを閉じる
     */
    private void closeArrangement(int time) {
        mIsOpenArrangement = false;
        mMainLayout.layout(0, 0, mDisplayWidth, mDisplayHeight);
        TranslateAnimation anim = new TranslateAnimation(mArrangementMoveWidth, 0, 0, 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMainLayout.setAnimation(null);
                mArrangementLayout.setVisibility(View.GONE);

                // メインレイアウトのタッチを受け付けるようにする
                ableMainLayout();
            }
        });
        anim.setDuration(time);
        mMainLayout.startAnimation(anim);
    }

    /**
     * スライドわくを開く
     */
    private void openArrangement(int time) {
        mIsOpenArrangement = true;
        mArrangementLayout.setVisibility(View.VISIBLE);

        TranslateAnimation anim = new TranslateAnimation(0, mArrangementMoveWidth, 0, 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMainLayout.layout(mArrangementMoveWidth, 0, mDisplayWidth + mArrangementMoveWidth,
                        mDisplayHeight);
                mMainLayout.setAnimation(null);
            }
        });
        anim.setDuration(time);
        mMainLayout.startAnimation(anim);

        // メインレイアウトのタッチを受け付けないようにする
        disableMainLayout();
    }

    /**
     * メニューを閉じる
     */
    protected void closeMenu(int time) {
        mIsOpenMenu = false;
        mMainLayout.layout(0, 0, mDisplayWidth, mDisplayHeight);
        TranslateAnimation anim = new TranslateAnimation(mMenuMoveWidth, 0, 0, 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMainLayout.setAnimation(null);
                mMenuLayout.setVisibility(View.GONE);

                // メインレイアウトのタッチを受け付けるようにする
                ableMainLayout();
            }
        });
        anim.setDuration(time);
        mMainLayout.startAnimation(anim);
    }

    /**
     * メニューを開く
     */
    protected void openMenu(int time) {
        mIsOpenMenu = true;
        mMenuLayout.setVisibility(View.VISIBLE);
        TranslateAnimation anim = new TranslateAnimation(0, mMenuMoveWidth, 0, 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMainLayout.layout(mMenuMoveWidth, 0, mDisplayWidth + mMenuMoveWidth,
                        mDisplayHeight);
                mMainLayout.setAnimation(null);
            }
        });
        anim.setDuration(time);
        mMainLayout.startAnimation(anim);

        // メインレイアウトのタッチを受け付けないようにする
        disableMainLayout();
    }

    /**
     * 左メニューのセット
     */
    public void setLeftMenu(int selectPageIndex) {
        mMenuList = (ListView) getActivity().findViewById(R.id.menuList);

        // リストビューの設定
        LeftMenuAdapter mAdapter = new LeftMenuAdapter(mContext, mInflater, getResources(),
                selectPageIndex);
        mMenuList.setAdapter(mAdapter);

        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction();

                // フラグメントに設定値を渡す
                Bundle bundle = new Bundle();
                bundle.putString("userName", mUserId);
                bundle.putBoolean("isGrid", mIsGrid);

                // クリックされたアイテムの行番号で遷移先を切り替える
                switch ((int) id) {
                    // アプリTOP
                    case 0:
                        if (mUserId.equals("guest")) {
                            Utility.GetErrorDialog(mContext,
                                    getActivity().getString(R.string.ErrorMsgForGuest));
                        } else {
                            BookshelfTopFragment fragment = new BookshelfTopFragment();
                            fragment.setArguments(bundle);
                            transaction.replace(android.R.id.content, fragment,
                                    "BookshelfTopFragment");
                            transaction.commit();
                        }
                        break;

                    // オススメ
                    case 1:
                        BookshelfRecommendFragment recommendFragment = new BookshelfRecommendFragment();
                        recommendFragment.setArguments(bundle);
                        transaction.replace(android.R.id.content, recommendFragment,
                                "BookshelfRecommendFragment");
                        transaction.commit();
                        break;

                    // 最近読んだ本
                    case 2:
                        if (mUserId.equals("guest")) {
                            Utility.GetErrorDialog(mContext,
                                    getActivity().getString(R.string.ErrorMsgForGuest));
                        } else {
                            BookshelfRecentFragment recentlyFragment = new BookshelfRecentFragment();
                            recentlyFragment.setArguments(bundle);
                            transaction.replace(android.R.id.content, recentlyFragment,
                                    "BookshelfRecentFragment");
                            transaction.commit();
                        }
                        break;

                    // ダウンロード済み
                    case 3:
                        if (mUserId.equals("guest")) {
                            Utility.GetErrorDialog(mContext,
                                    getActivity().getString(R.string.ErrorMsgForGuest));
                        } else {
                            BookshelfDownloadedFragment downloadedFragment = new BookshelfDownloadedFragment();

                            downloadedFragment.setArguments(bundle);
                            transaction.replace(android.R.id.content, downloadedFragment,
                                    "BookshelfDownloadedFragment");
                            transaction.commit();
                        }
                        break;

                    // 作品グループ一覧
                    case 4:
                        if (mUserId.equals("guest")) {
                            Utility.GetErrorDialog(mContext,
                                    getActivity().getString(R.string.ErrorMsgForGuest));
                        } else {
                            BookshelfGroupListFragment groupListfragment = new BookshelfGroupListFragment();
                            groupListfragment.setArguments(bundle);
                            transaction.replace(android.R.id.content, groupListfragment,
                                    "BookshelfGroupListFragment");
                            transaction.commit();
                        }
                        break;

                    // 設定
                    case 5:
                        closeMenu(0);
                        // 設定画面へ遷移
                        Intent preferencesIntent = new Intent(mContext, BookshelfPreferences.class);
                        preferencesIntent.putExtra("IS_GRID", mIsGrid);
                        startActivityForResult(preferencesIntent,
                                2000);
                        getActivity().overridePendingTransition(0, 0);
                        break;

                    // 作品検索
                    case 6:
                        if (mUserId.equals("guest")) {
                            Utility.GetErrorDialog(mContext,
                                    getString(R.string.ErrorMsgForGuest));
                        } else {
                            BookshelfSearchFragment searchFragment = new BookshelfSearchFragment();
                            searchFragment.setArguments(bundle);
                            transaction.replace(android.R.id.content, searchFragment,
                                    "BookshelfSearchFragment");
                            transaction.commit();
                        }
                        break;

                    // 本を削除
                    case 7:
                        if (!mUserId.equals("guest")) {
                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            // 商品一覧情報を取得
                            mItems = mSqlManager
                                    .getDownloadedItemsSortDLDate(2);
                            bundle.putInt("sortType", 2);
                            bundle.putParcelableArrayList("item", mItems);
                            bundle.putInt("sortDir",
                                    5);
                            BookshelfDownloadedEditFragment bdef = new BookshelfDownloadedEditFragment();
                            bdef.setArguments(bundle);
                            ft.replace(android.R.id.content, bdef,
                                    "BookshelfDownloadedEditFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                        } else {
                            Utility.GetErrorDialog(mContext,
                                    getString(R.string.ErrorMsgForGuest));
                        }
                        break;

                    default:
                        break;
                    }
            }
        });

        // ログインボタンのメッセージ変更
        if (MainApplication.mServiceEndFlg) {
            // 　閉店時は非表示
            getActivity().findViewById(R.id.mainloginButton).setVisibility(View.GONE);
            getActivity().findViewById(R.id.mainlogoutButton).setVisibility(View.GONE);
        } else {
            // 　閉店時以外のログイン・ログアウトボタンの表示切り替え
            if (!mUserId.equals("guest")) {
                getActivity().findViewById(R.id.mainloginButton).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.mainlogoutButton).setVisibility(View.GONE);
            } else {
                getActivity().findViewById(R.id.mainloginButton).setVisibility(View.GONE);
                getActivity().findViewById(R.id.mainlogoutButton).setVisibility(View.VISIBLE);
            }
            // メインログインボタンの処理
            getActivity().findViewById(R.id.mainloginButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // ゲストログイン中
                            if (mUserId.equals("guest")) {
                                // ログイン画面へ遷移
                                Intent intent = new Intent(mContext,
                                        BookshelfFragmentActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("toLogin", true);
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();
                            } else {
                                // parseに送信
                                ParseInstallation installation = ParseInstallation
                                        .getCurrentInstallation();
                                installation.put("shopid",
                                        Utility.CommonMethod.shopId2String(mShopId));
                                installation.put("drmserverid",
                                        "guest");
                                installation.saveInBackground();

                                // ダイアログ表示
                                mDialog = new ProgressDialog(mContext);
                                mDialog.setMessage(getString(R.string.pref_doing_logout));
                                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                mDialog.show();

                                // ダウンロード処理を停止
                                mDownloadService.pauseAllDownload();

                                // ダイアログ削除
                                mDialog.dismiss();

                                // ログイン画面へ遷移
                                Intent intent = new Intent(mContext,
                                        BookshelfFragmentActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("toLogin", true);
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();

                            }

                        }
                    });
            // メインログアウトボタンの処理
            getActivity().findViewById(R.id.mainlogoutButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // ゲストログイン中
                            if (mUserId.equals("guest")) {
                                // ログイン画面へ遷移
                                Intent intent = new Intent(mContext,
                                        BookshelfFragmentActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("toLogin", true);
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();
                            } else {
                                // parseに送信
                                ParseInstallation installation = ParseInstallation
                                        .getCurrentInstallation();
                                installation.put("shopid",
                                        Utility.CommonMethod.shopId2String(mShopId));
                                installation.put("drmserverid",
                                        "guest");
                                installation.saveInBackground();

                                // ダイアログ表示
                                mDialog = new ProgressDialog(mContext);
                                mDialog.setMessage(getString(R.string.pref_doing_logout));
                                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                mDialog.show();

                                // ダウンロード処理を停止
                                mDownloadService.pauseAllDownload();

                                // ダイアログ削除
                                mDialog.dismiss();

                                // ログイン画面へ遷移
                                Intent intent = new Intent(mContext,
                                        BookshelfFragmentActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("toLogin", true);
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();

                            }

                        }
                    });
        }
    }

 }
