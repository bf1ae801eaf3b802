/*
 * Keeps which store category is shown, as one of four int values, and lets the user change it
 * through a single-choice dialog. getInstance lazily creates one shared instance, but the
 * constructor is public, so directly built instances hold their own value. The dialog preselects
 * the current value, writes the tapped index straight into settingValue and calls the listener
 * only when the choice changed.
 */
package jp.co.ralmevia.pcdepotapp.datamodel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class FilterSetting {
	/**
	 * Label order must match SHOW_ALL through SHOW_KS_OR_CLINICS, since the dialog's item index
	 * becomes the stored value.
	 */
	private static final CharSequence[] filterOptions = new CharSequence[]{"すべて", "ピーシーデポ店舗", "スマートライフ店舗", "クリニック店舗", };
	private static FilterSetting instance;
	public static final int SHOW_ALL = 0;
	public static final int SHOW_SHOPS = 1;
	public static final int SHOW_SMART_LIFE = 2;
	public static final int SHOW_KS_OR_CLINICS = 3;
	private int settingValue;
	
	public FilterSetting() {
		settingValue = SHOW_ALL;
	}
	
	public static FilterSetting getInstance() {
		if (instance == null)
		{
			instance = new FilterSetting();
		}
		
		return instance;
	}
	
	public int getValue() {
		return settingValue;
	}
	
	public void setValue(int v) {
		// Values outside SHOW_ALL..SHOW_KS_OR_CLINICS are ignored and the current value is kept.
		if (v < SHOW_ALL || v > SHOW_KS_OR_CLINICS) return;
		settingValue = v;
	}
	
	public void showFilterSettingDialog(Context context, final OnFilterSettingChangedListener listener)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("絞り込み");
		// settingValue marks the checked item; which is the tapped index and always falls within
		// the four labels, so the range check of setValue is not needed here.
		builder.setSingleChoiceItems(filterOptions, settingValue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With value 1, tapping item 2 stores 2 and notifies; tapping item 1 again only
				// closes the dialog.
				if (which != settingValue)
				{
					settingValue = which;
					if (listener != null) {
						listener.filterSettingChanged();
					}
				}
				
				// Dismissing on every tap makes a single tap both choose and close.
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * filterSettingChanged runs after settingValue is updated, so getValue already returns the new
	 * choice.
	 */
	public interface OnFilterSettingChangedListener
	{
		void filterSettingChanged();
	}
}
