/*
 * Holds six public text fields and is Parcelable, so it can travel in intents and bundles.
 * writeToParcel and createFromParcel use the same field order: id, name, type, address, latitude,
 * longitude. Any change must be made to both alike.
 */
package com.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place near the user: its id, name, kind, street address and position (as text).
 */
public class GeoAddress implements Parcelable {
	public String id;
	public String name;
	public String type;
	public String address;
	/**
	 * GeoHelper fills the position as String.valueOf of a double, for example "48.5".
	 */
	public String latitude;
	public String longitude;

	public GeoAddress() {
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		out.writeString(type);
		out.writeString(address);
		out.writeString(latitude);
		out.writeString(longitude);
	}

	public static final Parcelable.Creator<GeoAddress> CREATOR = new Parcelable.Creator<GeoAddress>() {
		public GeoAddress createFromParcel(Parcel in) {
			GeoAddress a = new GeoAddress();
			a.id = in.readString();
			a.name = in.readString();
			a.type = in.readString();
			a.address = in.readString();
			a.latitude = in.readString();
			a.longitude = in.readString();
			return a;
		}

		public GeoAddress[] newArray(int size) {
			return new GeoAddress[size];
		}
	};
}
