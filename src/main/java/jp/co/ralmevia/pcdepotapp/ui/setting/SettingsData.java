/*
 * Holds the fixed settings rows as a map from display name to URL. The LinkedHashMap keeps
 * insertion order, so the name list and the URL list line up by position. An empty URL marks a row
 * that SettingsFragment handles in code instead of opening a page.
 */
package jp.co.ralmevia.pcdepotapp.ui.setting;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingsData {

	/**
	 * Index of the contact entry, the fifth key in the map.
	 */
	public static final int CONTACT_ROW = 4;

	private static Map<String, String> mSettingsContentMap = new LinkedHashMap<String, String>() {
		{
			put("お店登録ダイアログ", "");
			put("SAMPLESHOPフリースポット設定", "");
			put("フリースポット設定について", "file:///android_asset/freespot_html/afreespot.html");
			put("個人情報保護方針", "http://www.shop.example/p_policy.html");
			put("お問い合わせ", "http://www.shop.example/contact.html");
			put("ライセンス", "");
		}
	};

	private static List<String> mSettingNameList;
	private static List<String> mSettingUrlList;

	public String settingName;
	public String settingUrl;

	public static List<String> getSettingNameList(Context context) {
		// Each call returns a new list copied from the map, so callers can change it without
		// affecting the map.
		return new ArrayList<String>(mSettingsContentMap.keySet());
	}

	public static List<String> getSettingUrlList(Context context) {
		return new ArrayList<String>(mSettingsContentMap.values());
	}
}
