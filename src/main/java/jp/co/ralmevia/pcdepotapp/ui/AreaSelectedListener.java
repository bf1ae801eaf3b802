/*
 * Callback that receives a chosen area's id and name together.
 */
package jp.co.ralmevia.pcdepotapp.ui;

public interface AreaSelectedListener {
	public void areaSelected(int area_id, String area_name);
}
