/*
 * Notice text plus its links, mapped by Gson from the JSON keys "text" and "link". The constructor
 * serves code that builds one directly; Links has no setters or constructor, so only Gson fills
 * it.
 */
package jp.co.ralmevia.pcdepotapp.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 *         「お知らせ」のプレーンテキストとリンク情報
 */
public class Information {
	@SerializedName("text")
	private final String mPlainText;
	@SerializedName("link")
	private final List<Links> mLinks;

	public Information(String plainText, List<Links> links) {

		mPlainText = plainText;
		mLinks = links;
	}

	public String getPlainText() {
		return mPlainText;
	}

	/**
	 * Returns the stored list itself, null when a Gson-built object had no "link" key.
	 */
	public List<Links> getLinks() {
		return mLinks;
	}

	/**
	 * サーバーから取得した情報を格納するクラス
	 * 
	 */
	static public class Links {
		@SerializedName("link_text")
		private String mSpecifiedString;
		@SerializedName("link_url")
		private String mLinkUrl;

		public String getSpecifiedString() {
			return mSpecifiedString;
		}

		public String getLinkUrl() {
			return mLinkUrl;
		}
	}
}
