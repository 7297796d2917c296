/*
 * Sets up the bookshelf edit screen that adds the selected books to a group. The top right button
 * is hidden and the bottom right button is removed. The top left button becomes a back button that
 * pops the fragment back stack. The bottom left button does nothing while no item is selected.
 * Otherwise it loads groups with getGroupItemsSortDate(2), then either creates a new group when
 * there are none or adds the items to a group, through the edit base class.
 */
package jp.norvemex.sysalor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.util.Utility;

/**
 * 本棚の編集用フラグメント(選択した本をグループに追加する)
 */
public class BookshelfTopEditFragment extends BookshelfEditBaseFragment implements View.OnClickListener
{

    public static final String TAG = "BookshelfTopEditFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.bookshelf_two_button_edit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().findViewById(R.id.topRightButton).setVisibility(View.INVISIBLE);
        ((TextView) getActivity().findViewById(R.id.categoryTitle)).setText(getActivity().getString(R.string.m_bookshelf_edit));

        getActivity().findViewById(R.id.topLeftButton).setBackgroundResource(R.drawable.style_btn_back);
        ((Button) getActivity().findViewById(R.id.topLeftButton)).setText(R.string.back);
        getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // 選択した本をグループに追加
        getActivity().findViewById(R.id.bottomLeftButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isExistSelectedItem()) {
                    return;
                }
                // The result goes into the shared field mGroupItemList on every tap. The empty
                // check reads it, and it is filled before createNewGroup or addItemsToGroup runs.
                mGroupItemList = mSqlManager.getGroupItemsSortDate(2);
                if (mGroupItemList.size() == 0) {
                    createNewGroup();
                } else {
                    addItemsToGroup();
                }
            }
        });
        getActivity().findViewById(R.id.bottomRightButton).setVisibility(View.GONE);

        setEachLayout();
        clearSelectionInfo();

        initView();
        showBaseView();
    }

    @Override
    public void onDestroyView() {
        // Cleanup runs before the base class tears down the view, while the edit layout can still
        // be found in the activity.
        Utility.CommonMethod.cleanupView(getActivity().findViewById(R.id.mainEditLayout));
        super.onDestroyView();
    }

    /**
     * All of this screen's buttons use the anonymous listeners set in onActivityCreated, so this
     * interface method has no work to do.
     */
    @Override
    public void onClick(View view) {

    }
}
