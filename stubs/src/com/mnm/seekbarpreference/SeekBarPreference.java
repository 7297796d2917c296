// 代替実装（スタンドイン）: com.mnm.seekbarpreference ライブラリ（どのレジストリにもない）の SeekBarPreference の代わり。
package com.mnm.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.norvemex.sysalor.bookshelf.R;

/**
 * スライダーで整数値(minValue〜maxValue)を選ぶダイアログ設定。値は int で保存する
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private int mMinValue;
	private int mMaxValue;
	private SeekBar mSeekBar;
	private TextView mCurrentValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_mnm_seekbarpreference_SeekBarPreference);
		mMinValue = a.getInt(R.styleable.com_mnm_seekbarpreference_SeekBarPreference_minValue, 0);
		mMaxValue = a.getInt(R.styleable.com_mnm_seekbarpreference_SeekBarPreference_maxValue, 100);
		a.recycle();
		setDialogLayoutResource(R.layout.dialog_slider);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		((TextView) view.findViewById(R.id.min_value)).setText(String.valueOf(mMinValue));
		((TextView) view.findViewById(R.id.max_value)).setText(String.valueOf(mMaxValue));
		mCurrentValue = (TextView) view.findViewById(R.id.current_value);
		mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		mSeekBar.setMax(mMaxValue - mMinValue);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setProgress(getPersistedInt(mMinValue) - mMinValue);
		mCurrentValue.setText(String.valueOf(getPersistedInt(mMinValue)));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		int value = mSeekBar.getProgress() + mMinValue;
		if (positiveResult && callChangeListener(value)) {
			persistInt(value);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mCurrentValue.setText(String.valueOf(progress + mMinValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
