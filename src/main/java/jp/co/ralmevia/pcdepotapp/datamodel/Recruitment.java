/*
 * Recruitment text plus its links, read by Gson from the JSON keys "text" and "link", with the
 * same shape as Information but its own link type. RecruitLinks has no setters or constructor, so
 * only Gson fills it.
 */
package jp.co.ralmevia.pcdepotapp.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 採用情報のプレーンテキストとリンク情報
 */
public class Recruitment {
	@SerializedName("text")
	private final String mPlainText;
	@SerializedName("link")
	private final List<RecruitLinks> mLinks;

	public Recruitment(String plainText, List<RecruitLinks> links) {

		mPlainText = plainText;
		mLinks = links;
	}

	public String getPlainText() {
		return mPlainText;
	}

	/**
	 * Returns the stored list itself; for a Gson-built object with no "link" key it is null.
	 */
	public List<RecruitLinks> getLinks() {
		return mLinks;
	}

	/**
	 * サーバーから取得した情報を格納するクラス
	 * 
	 */
	static public class RecruitLinks {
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
