/*
 * Loads a bitmap in the background from the first string parameter, then shows it in the given
 * ImageView on the UI thread, cropping landscape images and fitting the others.
 */
package jp.norvemex.sysalor.asynctask;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import jp.norvemex.sysalor.util.Utility;

import org.apache.log4j.Logger;

/**
 * 
 * サムネイル取得
 *
 */
public class GetThumbnailTask extends AsyncTask<String, Void, Bitmap> {
	/**
	 * ログクラス
	 */
	private static Logger mLog = Logger.getLogger(GetThumbnailTask.class);
	/** イメージビュー */
	private ImageView mView;

	public GetThumbnailTask(ImageView view) {
		mView = view;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmapImage = null;

		try {
			// Any exception is caught, including one from an empty parameter list, and the result
			// stays null, so onPostExecute leaves the view unchanged.
			bitmapImage = Utility.CommonMethod.getImageDrawable(params[0]);
		} catch (Exception e) {
			e.printStackTrace();
			mLog.error(e.getMessage());
		}

		return bitmapImage;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// 取得失敗時は何もしない
		if (result == null) {
			return;
		}

		int nWidth = result.getWidth();
		int nHeight = result.getHeight();
		
		// For example, 300x200 fills the view and crops the sides, while 200x300 or a square
		// 200x200 is shown whole.
		if (nWidth > nHeight) {
			mView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			mView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		
		mView.setImageBitmap(result);

	}
}
