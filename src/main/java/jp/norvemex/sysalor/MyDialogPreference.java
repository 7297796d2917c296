/*
 * Preference dialog that adds nothing to the platform DialogPreference. Its title and text come
 * from the preference XML attributes.
 */
package jp.norvemex.sysalor;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * 利用規約、ライセンスの文章を表示するダイアログ
 */
public class MyDialogPreference extends DialogPreference {

	public MyDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
