/*
 * Base adapter for bookshelf lists that downloads cover images in the background and puts them
 * into item views. Downloads run as ImageLoadTask instances held in a static queue shared by every
 * adapter. When a task finishes, it removes itself and starts the next pending task at the head of
 * the queue. Cover files are stored in, and read from, the directory for the adapter's user and
 * shop IDs.
 */
package jp.norvemex.sysalor.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.LinkedList;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.ImageManager;

public abstract class BookshelfBaseAdapter extends BaseAdapter {
	//イメージロード非同期処理タスクキュー
	protected static LinkedList<ImageLoadTask> mImageLoadTaskQueue = 
			new LinkedList<BookshelfBaseAdapter.ImageLoadTask>();

	//プロパティ
	protected Context mContext;
	protected String mUserId;
	protected String mShopId;

	private static BitmapFactory.Options opt;
	/**
	 * Per-adapter monitor: downloads of one adapter run one at a time, but two adapters can
	 * download at the same time.
	 */
	private Object lock = new Object();

	//コンストラクタ
	public BookshelfBaseAdapter(Context context, String userId, String shopId) {
		this.mContext = context;
		this.mUserId = userId;
		this.mShopId = shopId;
	}

	/*
	 * 表紙イメージ非同期処理クラス
	 * @see android.os.AsyncTask
	 * @param url 表紙URL
	 * @param thumImage 表紙が表示されるImageView
	 * @param loadingView 読み込み中表示View
	 */
	public class ImageLoadTask extends AsyncTask<Void, Void, Boolean>{
		//プロパティ
		public String mUrl;
		private ImageView mThumbImage;
		private View mLoadingView;
		private BookManageItem mItem;

		//コンストラクタ
		public ImageLoadTask(String url, ImageView thumImage, View loadingView, BookManageItem item){
			this.mUrl = url;
			this.mThumbImage = thumImage;
			this.mLoadingView = loadingView;
			this.mItem = item;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (isCancelled()) {
				return false;
			}else{
				//表紙のダウンロードを排他制御する
				synchronized (lock) {
					// Cancellation is checked again after taking the lock, because a task may be
					// cancelled while it waits.
					if (isCancelled()) {
						return false;
					}
					ImageManager imgM = new ImageManager(mUserId, mShopId);					
					imgM.DownloadFromUrl(mUrl, mItem.getGoodsId());
				}
				// Returns true once the download call returns; onPostExecute then checks whether
				// the file exists rather than trusting this value.
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			//ダウンロードキューから自身を削除
			mImageLoadTaskQueue.remove(this);

			//キューにダウンロード待その次の待ちインスタンスがあるなら再開する
			ImageLoadTask nextLoad = mImageLoadTaskQueue.peek();
			if (nextLoad != null) {
				// Only a PENDING head is started, so each completion starts at most one task. On
				// API 11+ executeOnExecutor puts it on the thread pool, because plain execute
				// there runs tasks one after another.
				if (AsyncTask.Status.PENDING == nextLoad.getStatus()) {
					if (Build.VERSION.SDK_INT >= 11) {
						nextLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					}
					else {
						nextLoad.execute((Void[]) null);
					}
				}
			}

			if(!isCancelled() && isSuccess){
				//前のBitmapを破棄
				try 
				{
					BitmapDrawable bmp = (BitmapDrawable) mThumbImage.getDrawable();
					// The bitmap is recycled only if it is the one this view decoded earlier,
					// stored in the view tag under the book_ng key, so resource bitmaps are not
					// recycled.
					if (bmp != null && bmp.getBitmap() == mThumbImage.getTag(R.drawable.book_ng)
							&& !bmp.getBitmap().isRecycled())
						bmp.getBitmap().recycle();
				}catch(Exception e){
					e.printStackTrace();
				}

				mThumbImage.setImageDrawable(null);
				// Looks for the cover as goodsId plus the URL's suffix in the book directory; if
				// the file is absent, the book_ng image is shown instead.
				String BookpathPNG = mItem.getGoodsId() + "." + ImageManager.getSuffix(mUrl);				
				File f = new File(getBookFilePath(), BookpathPNG);
				if(f.exists()){
					mThumbImage.setImageURI(Uri.fromFile(f));//SD上の画像データをロード				
					if (mThumbImage.getDrawable() instanceof BitmapDrawable) {
						// Records the decoded bitmap so a later load into the same view can
						// recycle it.
						mThumbImage.setTag(R.drawable.book_ng, ((BitmapDrawable) mThumbImage.getDrawable()).getBitmap());
					}
				}else{
					mThumbImage.setImageBitmap(BitmapFactory.decodeResource(mThumbImage.getResources(), R.drawable.book_ng));
				}
				mLoadingView.setVisibility(View.GONE);//ダウンロード中非表示
			}
		}
		@Override
		protected void onCancelled() {
		}
	}

	protected String getBookFilePath(){
		return Const.FilePath.getBookDirectory(mUserId, mShopId);
	}
}
