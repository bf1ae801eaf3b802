/*
 * Wi-Fi network entry that asWifiConfiguration turns into an android WifiConfiguration for a
 * WPA-PSK network using the RSN protocol. The SSID and key are wrapped in double quotes, the form
 * WifiConfiguration uses for plain-text values. parseDate must run before mUpdatedAt is read,
 * since only it converts updated_at into a Date.
 */
package jp.co.ralmevia.pcdepotapp.datamodel;

import android.net.wifi.WifiConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WifiConfig {
	public int wifi_id;
	private String ssid;
	private String wpa_key;
	public String updated_at;
	public boolean del_flag;
	public Date mUpdatedAt;
	/**
	 * Pattern is year-month-day, then 24-hour hour and minute; DateFormat.parse stops at the
	 * pattern's end, so extra text after the minutes is ignored.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public String getSSID() {
		// Quoted the same way as the SSID set in asWifiConfiguration.
		return "\"" + ssid + "\"";
	}

	/**
	 * networkID goes into the configuration as given, so the caller decides which network id it
	 * carries.
	 */
	public WifiConfiguration asWifiConfiguration(int networkID) {
		WifiConfiguration wc = new WifiConfiguration();
		wc.networkId = networkID;
		wc.SSID = "\"" + ssid + "\"";
		wc.preSharedKey = "\"" + wpa_key + "\"";
		// hiddenSSID makes the platform probe for this SSID directly, so it can connect even when
		// the access point does not broadcast its name.
		wc.hiddenSSID = true;
		wc.status = WifiConfiguration.Status.ENABLED;
		// TKIP and CCMP are both allowed as group and pairwise ciphers, so access points using
		// either are accepted.
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		return wc;
	}

	/**
	 * On a ParseException the trace is printed and mUpdatedAt keeps its previous value, null if
	 * never parsed.
	 */
	public void parseDate() {
		try {
			mUpdatedAt = format.parse(updated_at);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
