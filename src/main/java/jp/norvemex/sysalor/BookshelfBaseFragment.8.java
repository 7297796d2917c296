package jp.norvemex.sysalor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import jp.norvemex.sysalor.adapter.BookshelfBaseAdapter;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.FileIO;
import jp.norvemex.sysalor.util.ImageManager;
import jp.norvemex.sysalor.util.Utility;

public class BookshelfBaseFragment extends Fragment implements ServiceConnection, View.OnClickListener {
	private static BitmapFactory.Options opt;

	protected ArrayList<Boolean> mItemSelection;
	protected ArrayList<BookManageItem> mItems;

	protected String mShopId;
	protected String mUserId = "guest";
	protected boolean mIsEditFragment = false;
	protected View mView = null;

	protected class MenuIdSets {
		@SuppressWarnings("unused")
		public Integer[] MenuIds;
		@SuppressWarnings("unused")
		public String[] MenuStrings;
	}

	protected LayoutInflater mInflater;

	/**
	 * 自動ログイン処理
	 * 以前のログイン状態を保持しており、既に認証済みの場合は、認証情報を保存ファイルから読み込む
	 */
	public boolean autoLogin(){
		boolean ret = true;

		// ログイン認証情報保存済みの場合は、ログイン認証情報をファイルから読み込む
		File loginFile = new File(Const.FilePath.getLoginInfo());
		if(loginFile.exists() == true){
			try {
				AuthenticateInfo mAuthenticateInfo = FileIO.loadLoginInfo(getActivity().getApplication());
				((MainApplication)getActivity().getApplication()).setLoginInfo(mAuthenticateInfo);
				AuthenticateInfo info = ((MainApplication)getActivity().getApplication()).getLoginInfo();
				mShopId = info.getShopId();
				mUserId = info.getDrmServerId();
				if(Utility.isNullOrEmpty(mShopId) || Utility.isNullOrEmpty(mUserId)){
					throw new CustomException();
				}

			} catch (CustomException e) {
				e.printStackTrace();
				// 読み込みに失敗した場合は、ログイン認証情報保存ファイルを削除
				ret = false;
				if( loginFile.delete() == false ){
					// ファイル削除失敗
				}
			}
		} else {
			// ログイン認証情報保存ファイルが存在しない
			ret = false;
		}
		return ret;
	}

	public void sdAccessErrorDialog(String Msg){
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(getActivity());
		errorDialogBuilder.setTitle(getString(R.string.app_title));
		errorDialogBuilder.setMessage(Msg);
		errorDialogBuilder.setNegativeButton(getString(R.string.ErrorMsgOk), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((MainApplication) getActivity().getApplication()).setIsExitApplication(true);
				getActivity().finish();
			}
		});
		if (Build.VERSION.SDK_INT >= 23) {
			if(Msg.endsWith(getString(R.string.ErrorMsg_2004))) {
				errorDialogBuilder.setMessage(getString(R.string.ErrorMsg_2004_6));
				errorDialogBuilder.setPositiveButton(getString(R.string.ErrorMsgGotoSetting), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent();
						i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
						i.setData(Uri.parse("package:jp.norvemex.sysalor.bookshelf"));
						startActivity(i);
						getActivity().finish();
						System.exit(0);
					}
				});
			}
		}
		errorDialogBuilder.setCancelable(false);
		AlertDialog errorDialog = errorDialogBuilder.create();
		errorDialog.show();
	}

	/**
	 * プログレスダイアログを表示するDialogFragment
	 */
	public static class ProgressDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());

			// ダイアログが表示されている時に画面外をタッチした際にダイアログを消さない
			dialog.setCanceledOnTouchOutside(false);

			// プログレス表示文字列を設定
			dialog.setMessage(getArguments().getString("message"));

			return dialog;
		}

	}

	/**
	 * 本棚の各種類のViewが持つViewHolderの基底
	 *
	 */
	public static class ViewHolder {
		ImageView Thumbnail;
		ProgressBar ProgressBar;
		ProgressBar Progress;
		ImageView Download;
		ImageView DownloadStop;
		ImageView Update;
		TextView Title;
		TextView Vol;
		TextView Author;
		TextView AddDate;
		String goodsId;
		String shopId;
		BookshelfBaseAdapter.ImageLoadTask ImageLoadTask;
		CheckBox Select;
	}

	public class BookshelfListAdapter extends BookshelfBaseAdapter {
		public BookshelfListAdapter(Context context, String userId, String shopId) {
			super(context, userId, shopId);

		}

		@Override
		public int getCount() {
			return BookshelfBaseFragment.this.mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return BookshelfBaseFragment.this.mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final int p = position;

			if(convertView == null){
				convertView = BookshelfBaseFragment.this.mInflater.inflate(R.layout.list_row, null);
				holder = new ViewHolder();
				holder.Thumbnail = (ImageView)convertView.findViewById(R.id.GridThumbnail);
				holder.ProgressBar = (ProgressBar)convertView.findViewById(R.id.BookLibrary_GridItem_ProgressBar);
				holder.Download = (ImageView)convertView.findViewById(R.id.BookLibrary_GridItem_Download);
				holder.Update = (ImageView)convertView.findViewById(R.id.BookLibrary_GridItem_Update);
				holder.DownloadStop = (ImageView)convertView.findViewById(R.id.BookLibrary_GridItem_Download_Stop);
				holder.Progress = (ProgressBar)convertView.findViewById(R.id.BookLibrary_GridItem_Progress);
				holder.Select = (CheckBox)convertView.findViewById(R.id.editTargetCheckBox);
				holder.Title = (TextView)convertView.findViewById(R.id.Title);
				holder.Vol = (TextView)convertView.findViewById(R.id.Vol);
				holder.Author = (TextView)convertView.findViewById(R.id.Author);
				holder.AddDate = (TextView)convertView.findViewById(R.id.AddDate);
				if(BookshelfBaseFragment.this.mIsEditFragment){
					holder.Select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton view, boolean isChecked) {
							BookshelfBaseFragment.this.mItemSelection.set(p, Boolean.valueOf(isChecked));
						}
					});
				}
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
				// まだ実行されていないタスクがあれば削除
				if ( holder.ImageLoadTask != null ) {
					mImageLoadTaskQueue.remove( holder.ImageLoadTask );
					holder.ImageLoadTask = null;
				}
			}
			if(BookshelfBaseFragment.this.mIsEditFragment){
				holder.Select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton view, boolean isChecked) {
						BookshelfBaseFragment.this.mItemSelection.set(p, Boolean.valueOf(isChecked));
					}
				});
				holder.Select.setChecked(BookshelfBaseFragment.this.mItemSelection.get(position));
			}
			BookManageItem item = BookshelfBaseFragment.this.mItems.get(position);

			holder.goodsId = item.getGoodsId();
			holder.shopId = item.getShopId();
			item.setStatus(item.decideStatus(mUserId));
			BookshelfBaseFragment.this.setDownloadPercent(item);
			BookshelfBaseFragment.setBookView(false, holder, item, BookshelfBaseFragment.this.mIsEditFragment);
			String thumbFileName = item.getGoodsId() + "." + ImageManager.getSuffix(item.getThumbFileName());

			if (item.getStatus() == 2) {
				File file = new File(getBookFilePath(), thumbFileName);
				if (file.exists()){
					file.delete();
				}
			}

			if (item.getStatus() == 1) {
				File file = new File(getBookFilePath(), thumbFileName);
				if (file.exists()){
					file.delete();
				}
			}
			try {
				BitmapDrawable d = ((BitmapDrawable)holder.Thumbnail.getDrawable());
				if (d != null && !d.getBitmap().isRecycled())
					d.getBitmap().recycle();
			}catch (Exception e){
				e.printStackTrace();
			}
			holder.Thumbnail.setImageDrawable(null);

			File file = new File(getBookFilePath(), thumbFileName);
			if (file.exists()) {
				holder.Progress.setVisibility(View.INVISIBLE);
				FileInputStream fis;
				try {
					fis = new FileInputStream(file);
					holder.Thumbnail.setImageBitmap(BitmapFactory.decodeStream(fis, null, BookshelfBaseFragment.opt));
					fis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
					BookshelfBaseFragment.opt = null;
				}
			}
			else
			{
				holder.Progress.setVisibility(View.VISIBLE);

				holder.ImageLoadTask = new ImageLoadTask( item.getThumbFileName(), holder.Thumbnail, holder.Progress, item);

				if ( mImageLoadTaskQueue.size() < 1 ) {
					mImageLoadTaskQueue.add( holder.ImageLoadTask );
					if (Build.VERSION.SDK_INT >= 11) {
						holder.ImageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						holder.ImageLoadTask.execute((Void[]) null);
					}
				} else {
					mImageLoadTaskQueue.add( holder.ImageLoadTask );
				}
			}

			return convertView;
		}

	}
	public class BookshelfGridAdapter extends BookshelfBaseAdapter {

		class PhotoTask extends AsyncTask<String, Void, Bitmap>
	    {
	        private ImageView mView;
	        private ProgressBar mProgressbar;
	        private BookManageItem item;
	        private String tag;
	        public PhotoTask( BookManageItem item, ImageView view, ProgressBar mProgressbar, String tag )
	        {
	            mView = view;
	            this.mProgressbar = mProgressbar;
	            this.item = item;
	            this.tag = tag;
				try {
					BitmapDrawable d = ((BitmapDrawable)mView.getDrawable());
					if (d != null && !d.getBitmap().isRecycled())
						d.getBitmap().recycle();
				}catch (Exception e){
					e.printStackTrace();
				}
				mView.setImageDrawable(null);
	        }

	        @Override
	        protected Bitmap doInBackground(String... params) {
	        	BookshelfBaseFragment.this.setDownloadPercent(item);
	        	return BitmapFactory.decodeFile(params[0]);
	        }

	        @Override
	        protected void onPostExecute(Bitmap result)
	        {
	        	if(tag.equals(mView.getTag())){
		        	mProgressbar.setVisibility(View.INVISIBLE);
		        	mView.setImageBitmap(result);
	        	}
	        }
	    }

		public BookshelfGridAdapter(Context context, String userId, String shopId) {
			super( context, userId, shopId );
		}

		@Override
		public int getCount() {
			return BookshelfBaseFragment.this.mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return BookshelfBaseFragment.this.mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final int p = position;

			// カスタマイズしたグリッドビューのインスタンスを生成
			if(convertView == null){
				convertView = BookshelfBaseFragment.this.mInflater.inflate(R.layout.thumbnail, null);
				holder = new ViewHolder();
				holder.Thumbnail = (ImageView)convertView.findViewById(R.id.GridThumbnail);
				holder.ProgressBar = (ProgressBar)convertView.findViewById(R.id.BookLibrary_GridItem_ProgressBar);
				holder.Download = (ImageView)convertView.findViewById(R.id.BookLibrary_GridItem_Download);
				holder.Update = (ImageView)convertView.findViewById(R.id.BookLibrary_GridItem_Update);
				holder.DownloadStop = (ImageView)convertView.findViewById(R.id.BookLibrary_GridItem_Download_Stop);
				holder.Progress = (ProgressBar)convertView.findViewById(R.id.BookLibrary_GridItem_Progress);
				holder.Select = (CheckBox)convertView.findViewById(R.id.editTargetCheckBox);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
				// まだ実行されていないタスクがあれば削除
				if ( holder.ImageLoadTask != null ) {
					mImageLoadTaskQueue.remove( holder.ImageLoadTask );
					holder.ImageLoadTask = null;
				}
			}
			if(BookshelfBaseFragment.this.mIsEditFragment){
				holder.Select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton view, boolean isChecked) {
						BookshelfBaseFragment.this.mItemSelection.set(p, Boolean.valueOf(isChecked));
					}
				});
				holder.Select.setChecked(BookshelfBaseFragment.this.mItemSelection.get(position));
			}
			BookManageItem item = BookshelfBaseFragment.this.mItems.get(position);

			holder.goodsId = item.getGoodsId();
			holder.shopId = item.getShopId();
			item.setStatus(item.decideStatus(mUserId));
			BookshelfBaseFragment.this.setDownloadPercent(item);
			BookshelfBaseFragment.setBookView(true, holder, item, BookshelfBaseFragment.this.mIsEditFragment);
			String thumbFileName = item.getGoodsId() + "." + ImageManager.getSuffix(item.getThumbFileName());
			holder.Thumbnail.setTag(thumbFileName);

			if (item.getStatus() == 2) {
				File file = new File(getBookFilePath(), thumbFileName);
				if (file.exists()){
					file.delete();
				}
			}

			if (item.getStatus() == 1) {
				File file = new File(getBookFilePath(), thumbFileName);
				if (file.exists()){
					file.delete();
				}
			}
			try {
				BitmapDrawable b = ((BitmapDrawable)holder.Thumbnail.getDrawable());
				if (b != null && !b.getBitmap().isRecycled())
					b.getBitmap().recycle();
			}catch (Exception e){
				e.printStackTrace();
			}
			holder.Thumbnail.setImageDrawable(null);
			File file = new File(getBookFilePath(), thumbFileName);
			if (file.exists()) {
				FileInputStream fis;
				try {
					fis = new FileInputStream(file);
					holder.Progress.setVisibility(View.INVISIBLE);
					holder.Thumbnail.setImageBitmap(BitmapFactory.decodeStream(fis, null, BookshelfBaseFragment.opt));
					fis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
					BookshelfBaseFragment.opt = null;
				}

			}
			else
			{
				holder.Progress.setVisibility(View.VISIBLE);

				holder.ImageLoadTask = new ImageLoadTask( item.getThumbFileName(), holder.Thumbnail, holder.Progress, item);

				if ( mImageLoadTaskQueue.size() < 1 ) {
					mImageLoadTaskQueue.add( holder.ImageLoadTask );
					if (Build.VERSION.SDK_INT >= 11) {
						holder.ImageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						holder.ImageLoadTask.execute((Void[]) null);
					}
				} else {
					mImageLoadTaskQueue.add( holder.ImageLoadTask );
				}

			}

			return convertView;
		}

	}
}
