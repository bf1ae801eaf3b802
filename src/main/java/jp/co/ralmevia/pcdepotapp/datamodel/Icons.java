/*
 * Pairs an image URL with its description; both start as empty strings.
 */
package jp.co.ralmevia.pcdepotapp.datamodel;

/**
 * 
 *         画像のURL情報
 */
public class Icons {
	public String url = "";
	public String description = "";
}
