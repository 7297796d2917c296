/*
 * Runs the bookshelf search screen. The search form is shown only when the device is online. The
 * start button trims the keyword and rejects an empty one with an error dialog. Otherwise it
 * restarts loader 0 with the keyword and a start index of 1, using the base class's
 * GetBookshelfCallbacks. Loading more results reuses the same loader and parameters and moves the
 * start index past the results already shown.
 */
package jp.norvemex.sysalor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.util.Utility;

/************************************************/
/**		作品検索								**/
/************************************************/
public class BookshelfSearchFragment extends BookshelfBaseFragment implements View.OnClickListener
{
	public final static String TAG = "BookshelfSearchFragment";

	@Override
	public View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.bookshelf_search, container , false );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		// 画面タイトル
		( ( TextView )getActivity().findViewById( R.id.categoryTitle ) ).setText( getActivity().getString( R.string.s_search ) );
		// メニューの設定
		setLeftMenu( 6 );
		// The fragment handles taps on these four views itself. onClick passes every tap to the
		// base class first and handles only the start button here.
		getActivity().findViewById( R.id.topLeftButton ).setOnClickListener( this );
		getActivity().findViewById( R.id.modeList ).setOnClickListener( this );
		getActivity().findViewById( R.id.modeGrid ).setOnClickListener( this );
		getActivity().findViewById( R.id.startSearch ).setOnClickListener( this );

		// オンライン時のみ検索できる
		mIsOnLine = Utility.CommonMethod.isOnline( mContext );
		// Online status is checked once, when the activity is created. Exactly one of the two
		// layouts is visible, so the search form is gone while offline.
		getActivity().findViewById( R.id.onlineLinearLayout ).setVisibility( mIsOnLine ? View.VISIBLE : View.GONE );
		getActivity().findViewById( R.id.offlineLinearLayout ).setVisibility( mIsOnLine ? View.GONE : View.VISIBLE );

		initView();
		showBaseView();
	}

	@Override
	public void initView()
	{
		super.initView();
		super.setGridOnClick();
		super.setListOnClick();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// ローダーの解放
		getActivity().getSupportLoaderManager().destroyLoader( 0 );
	}

	// もっと見る
	@Override
	protected void moreLoading()
	{
		fixScreen();
		showProgress( getString( R.string.common_message_connecting ) );
		// The loader is destroyed first so that initLoader creates a new loader with the updated
		// parameters instead of handing back the existing one.
		getActivity().getSupportLoaderManager().destroyLoader( 0 );
		// Next start index: for example, with mStartIndex 1 and mResults 20, the next request
		// starts at 21.
		mGetBookshelfParams.start = mStartIndex + mResults;
		getActivity().getSupportLoaderManager().initLoader( 0 , null , GetBookshelfCallbacks );
	}

	@Override
	public void onClick( View v )
	{
		super.onClick( v );

		if ( v.getId() == R.id.startSearch )
		{
			String keyword = ( ( EditText )getActivity().findViewById( R.id.searchKeyword ) ).getText().toString().trim();
			if ( keyword.length() == 0 )
			{
				Utility.GetErrorDialog( mContext , getString( R.string.alert_no_keyword ) );
				return;
			}
			// 検索文字列で本棚を検索する
			mGetBookshelfParams.searchstring = keyword;
			// A new search starts again from index 1 and clears the current items, so results for
			// a previous keyword are not mixed into the new list.
			mGetBookshelfParams.start = 1;
			mItems.clear();
			fixScreen();
			showProgress( getString( R.string.common_message_connecting ) );
			getActivity().getSupportLoaderManager().destroyLoader( 0 );
			getActivity().getSupportLoaderManager().initLoader( 0 , null , GetBookshelfCallbacks );
		}
	}
}
