/*
 * Shows a two-button radio dialog and stores the choice as an int: radioButton2 gives 1 and any
 * other state gives 0. Any stored value other than 1, including the default 0, checks the first
 * button when the dialog opens. The value is written only when the dialog is confirmed and the
 * change listener accepts it.
 */
package jp.norvemex.sysalor;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import jp.norvemex.sysalor.bookshelf.R;

/**
 * ビューアの起動方法を選ぶダイアログ(0:アプリ内ビューア、1:プラグイン)。値は int で保存する
 */
public class ViewerModePreference extends DialogPreference {

	private RadioGroup mRadioGroup;

	public ViewerModePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.dialog_radio);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mRadioGroup = (RadioGroup) view.findViewById(R.id.radiogroupsetting);
		mRadioGroup.check(getPersistedInt(0) == 1 ? R.id.radioButton2 : R.id.radioButton1);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		int value = mRadioGroup.getCheckedRadioButtonId() == R.id.radioButton2 ? 1 : 0;
		if (positiveResult && callChangeListener(value)) {
			persistInt(value);
		}
	}
}
