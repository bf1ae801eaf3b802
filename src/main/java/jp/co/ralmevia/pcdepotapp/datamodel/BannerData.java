/*
 * Plain public-field holder for one banner: id, text, two URLs and an update stamp.
 */
package jp.co.ralmevia.pcdepotapp.datamodel;

public class BannerData {
	public int banner_id;
	public String banner_text;
	public String banner_url;
	public String link_url;
	public String updated_at;
}
