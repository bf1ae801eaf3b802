/*
 * Area record whose equality and hash rest on area_id alone, and whose toString gives area_name.
 */
package jp.co.ralmevia.pcdepotapp.datamodel;

public class AreaData {
	public int area_id;
	public String area_name;
	@Override
	public String toString()
	{
		return area_name;
	}
	@Override
	public boolean equals(Object obj) {
		// Null or any non-AreaData gives false; two areas with id 3 are equal even if their names
		// differ.
		return  !(obj instanceof AreaData) ? false : (area_id == ((AreaData)obj).area_id);
	}
	@Override
	public int hashCode() {
		return area_id;
	}
}
