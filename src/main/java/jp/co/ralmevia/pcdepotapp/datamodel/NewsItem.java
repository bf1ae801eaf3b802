/*
 * Plain public-field holder for one news entry: id, date, text, target, URL and update stamp.
 */
package jp.co.ralmevia.pcdepotapp.datamodel;

public class NewsItem {
	public int news_id;
	public String news_date;
	public String news_text;
	public String target;
	public String news_url;
	public String updated_at;
}
