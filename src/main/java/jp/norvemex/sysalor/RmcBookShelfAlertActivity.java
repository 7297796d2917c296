/*
 * Shows a push notification as a modal dialog built from intent extras: message text, an optional
 * thumbnail URL and a title, with a default title when none is given. The positive button opens a
 * URL with a view intent, and both buttons finish the activity. When the edit extra is "1", the
 * URL is combined with a shop base URL chosen from the stored login's shop id.
 */
package jp.norvemex.sysalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.norvemex.sysalor.asynctask.GetThumbnailTask;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.FileIO;

/**
 * プッシュ通知のアラート画面
 */
public class RmcBookShelfAlertActivity extends Activity implements DialogInterface.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Landscape and portrait use separate dialog layouts, chosen once at creation. A later
		// rotation does not change the layout.
		int layout = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? R.layout.notifi_alartdialog_yoko : R.layout.notifi_alartdialog_tate;
		View view = getLayoutInflater().inflate(layout, null);
		((TextView) view.findViewById(R.id.text_notifi)).setText(intent.getStringExtra("m"));

		// 画像の指定があれば取得して表示する
		String imageUrl = intent.getStringExtra("i");
		if (imageUrl == null || imageUrl.equals("")) {
			view.findViewById(R.id.imagethumb_framelayout).setVisibility(View.GONE);
		} else {
			// The thumbnail loads asynchronously into the image view, so the dialog is shown
			// without waiting for it.
			new GetThumbnailTask((ImageView) view.findViewById(R.id.imagethumb_notifi)).execute(imageUrl);
		}
		String title = intent.getStringExtra("alert");
		// The dialog is not cancelable, so it closes only through a button. Both buttons end in
		// onClick, which finishes the activity.
		new AlertDialog.Builder(this)
				.setTitle(title == null || title.equals("") ? getString(R.string.notifi_default_title) : title)
				.setView(view)
				.setPositiveButton(getString(R.string.notifi_default_pbutton), this)
				.setNegativeButton(getString(R.string.notifi_default_nbutton), this)
				.setCancelable(false)
				.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl())));
		}
		finish();
	}

	/**
	 * 開くURL(URLの編集指定があればショップごとのURLを付ける)
	 */
	private String getUrl() {
		String url = getIntent().getStringExtra("u");
		// Only the exact string "1" turns on the shop base. Shop ids "1" and "3" have their own
		// bases. Any other id, or a failure to load login info, falls back to the default base.
		if ("1".equals(getIntent().getStringExtra("e"))) {
			String shopUrl;
			try {
				String shopId = FileIO.loadLoginInfo(this).getShopId();
				shopUrl = "1".equals(shopId) ? "http://partner1.bookstore.example/"
						: "3".equals(shopId) ? "http://partner3.bookstore.example/" : "http://bookstore.example/";
			} catch (CustomException e) {
				shopUrl = "http://bookstore.example/";
			}
			// A URL containing "://" is replaced by the shop base, while a relative one is
			// appended to it. For example, "item/5" becomes the base followed by "item/5".
			url = url.matches(".*://.*") ? shopUrl : shopUrl + url;
		}
		return url;
	}
}
