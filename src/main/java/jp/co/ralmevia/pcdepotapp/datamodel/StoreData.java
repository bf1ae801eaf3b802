/*
 * Store record that Gson fills from JSON, with public fields whose initial values remain for any
 * key the JSON omits, plus information and recruit lists read under those JSON names. getLocation
 * turns the coordinates into an android Location. As a Parcelable it writes and reads only
 * store_id and name, in that order, so a store passed through a Parcel keeps its id and name while
 * every other field, the lists included, comes back at its initial value.
 */
package jp.co.ralmevia.pcdepotapp.datamodel;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StoreData implements Parcelable {
	public int store_id = -1;
	public String name = "";
	/**
	 * All four type flags start true, so a store whose JSON lacks one of them keeps that flag
	 * true.
	 */
	public boolean type_store = true;
	public boolean type_clinic = true;
	public boolean type_ks = true;
	public boolean type_smartlife = true;
	public String store_hours = "";
	public String holidays = "";
	public String telephone = "";
	public String skype = "";
	public String fax = "";
	public String address = "";
	public String picture_url = "";
	/**
	 * Coordinates stay 0, 0 when the JSON has none.
	 */
	public double latitude = 0;
	public double longitude = 0;
	public int area_id = -1;
	public String catalog_url = "";
	public String catalog_info = "";
	public String email = "";
	public String web = "";
	public List<Icons> icons;
	@SerializedName("information")
	private List<Information> mInformation;
	@SerializedName("recruit")
	private List<Recruitment> mRecruitment;

	/**
	 * Gson builds stores through this constructor, so keys the server leaves out keep the
	 * defaults above.
	 */
	public StoreData() {
	}

	/**
	 * Restores only what writeToParcel wrote; all other fields keep their initial values.
	 */
	public StoreData(Parcel in) {
		readFromParcel(in);
	}

	public String toString() {
		return name;
	}

	public Location getLocation() {
		// The provider name only labels the Location; no fix is requested, and only latitude and
		// longitude are set, which is what distanceTo and bearingTo read.
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		return loc;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order id then name must match readFromParcel; a new field has to be added to both at
		// the same position.
		dest.writeInt(store_id);
		dest.writeString(name);
	}

	public List<Information> getInformation() {
		return mInformation;
	}
	
	public List<Recruitment> getRecruitment() {
		return mRecruitment;
	}

	/**
	 * Android looks up this field by the name CREATOR when rebuilding a StoreData from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public StoreData createFromParcel(Parcel in) {
			return new StoreData(in);
		}

		@Override
		public StoreData[] newArray(int size) {
			return new StoreData[size];
		}
	};

	/**
	 * Reads in the order writeToParcel wrote; a mismatch would shift every later value.
	 */
	protected void readFromParcel(Parcel in) {
		store_id = in.readInt();
		name = in.readString();
	}
}
