/*
 * Shows the books returned by the database's history query for the current user in the base
 * bookshelf grid or list, with editing and the sort options hidden. onActivityCreated points the
 * header, search, mode and update buttons at onClick and loads the list; the update button reloads
 * it. onStart reports a screen view to Google Analytics.
 */
package jp.norvemex.sysalor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.sqlite.SQLiteManager;
import jp.norvemex.sysalor.util.Utility;

public class BookshelfRecentFragment extends BookshelfBaseFragment implements View.OnClickListener {
    /** set tag name */
    public static final String TAG = "BookshelfRecentFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bookshelf_basic, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /*************************** COMMON PROCESS START ***********************************/
        ((TextView) getActivity().findViewById(R.id.categoryTitle)).setText(
                getActivity().getString(R.string.recent_book_list));
        getActivity().findViewById(R.id.topLeftButton).setOnClickListener(this);
        super.setLeftMenu(2);
        getActivity().findViewById(R.id.searchButton).setOnClickListener(this);
        getActivity().findViewById(R.id.modeList).setOnClickListener(this);
        getActivity().findViewById(R.id.modeGrid).setOnClickListener(this);
        // Editing and the sort choices are hidden, since this screen offers neither.
        getActivity().findViewById(R.id.edit).setVisibility(View.GONE);
        getActivity().findViewById(R.id.update).setOnClickListener(this);
        getActivity().findViewById(R.id.sortTitle).setVisibility(View.GONE);
        getActivity().findViewById(R.id.sort_buy).setVisibility(View.GONE);
        getActivity().findViewById(R.id.sort_title).setVisibility(View.GONE);
        getActivity().findViewById(R.id.sort_author).setVisibility(View.GONE);
        getActivity().findViewById(R.id.sort_add).setVisibility(View.GONE);
        getActivity().findViewById(R.id.sort_download).setVisibility(View.GONE);
        getActivity().findViewById(R.id.sort_group_name).setVisibility(View.GONE);
        getActivity().findViewById(R.id.sort_group_create).setVisibility(View.GONE);
        /*************************** COMMON PROCESS END ***********************************/
        initView();
        showBaseView();
        // Loads the history once views and adapters exist.
        updateView();
        return;
    }

    @Override
    public void onStart() {
        super.onStart();
        // "&cd" sets the screen name to /Recent before the app-view hit is sent, so each start of
        // this fragment counts as one view of that screen.
        Tracker v3EasyTracker = EasyTracker.getInstance(getActivity());
        v3EasyTracker.set("&cd", "/Recent");
        v3EasyTracker.send(MapBuilder.createAppView().build());
        return;
    }

    @Override
    public void onDestroyView() {
        Utility.CommonMethod.cleanupView(getActivity().findViewById(R.id.mainLayout));
        super.onDestroyView();
        return;
    }

    @Override
    public void initView() {
        super.initView();
        super.setGridOnClick();
        super.setListOnClick();
        return;
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first for the shared buttons; only the update button is handled here.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.update:
            // A fresh SQLiteManager for the current user replaces the stored one before
            // re-reading; then the active adapter is notified and the main layout is enabled
            // again.
            mSqlManager = new SQLiteManager(mContext, mUserId);
            mItems = mSqlManager.getBookHistoryItems(mUserId);
            if (mIsGrid) {
                mBaseGridAdapter.notifyDataSetChanged();
            } else {
                mBaseListAdapter.notifyDataSetChanged();
            }
            this.ableMainLayout();
            break;
        default:
            break;
        }
    }

    /**
     * Reloads the history for mUserId through the current manager and notifies only the adapter
     * for the active mode.
     */
    private void updateView() {
        mItems = mSqlManager.getBookHistoryItems(mUserId);
        if (mIsGrid) {
            mBaseGridAdapter.notifyDataSetChanged();
        } else {
            mBaseListAdapter.notifyDataSetChanged();
        }
        return;
    }
}
