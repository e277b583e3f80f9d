/*
 * Parcelable holder for one record with five fields: an id, a time string, a type, a value and a
 * timezone. writeToParcel and CREATOR write and read them in the same order, id, time, type,
 * value, timezone. That order carries the meaning, since a Parcel stores no field names.
 */
package com.selvebex.fetalMovement.database;

import android.os.Parcel;
import android.os.Parcelable;

public class DataInfo implements Parcelable {
	private int iadding_id;
	private String ltime;
	private int itype;
	private int ivalue;
	private int itimezone;

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(iadding_id);
		dest.writeString(ltime);
		dest.writeInt(itype);
		dest.writeInt(ivalue);
		dest.writeInt(itimezone);
	}
	public DataInfo() {
	}

	public int getItimezone() {
		return itimezone;
	}

	public void setItimezone(int itimezone) {
		this.itimezone = itimezone;
	}

	/**
	 * The time string is the last argument, although it is the second field and the second value
	 * in the parcel.
	 */
	public DataInfo(int iadding_id, int itype, int ivalue, int itimezone,String ltime) {
		this.iadding_id = iadding_id;
		this.ltime = ltime;
		this.itype = itype;
		this.ivalue = ivalue;
		this.itimezone = itimezone;
	}

	public static final Parcelable.Creator<DataInfo> CREATOR = new Creator<DataInfo>() {

		/**
		 *  实现从source中创建出类的实例的功能
		 */
		@Override
		public DataInfo createFromParcel(Parcel source) {
			// Starts from the empty constructor and assigns the fields directly. The read order
			// must stay identical to writeToParcel, or every later field gets a neighbour's value.
			DataInfo u = new DataInfo();
			u.iadding_id = source.readInt();
			u.ltime = source.readString();
			u.itype = source.readInt();
			u.ivalue = source.readInt();
			u.itimezone = source.readInt();
			return u;
		}

		@Override
		public DataInfo[] newArray(int size) {
			return new DataInfo[size];
		}
	};

	public int getIadding_id() {
		return iadding_id;
	}

	public void setIadding_id(int iadding_id) {
		this.iadding_id = iadding_id;
	}

	public String getLtime() {
		return ltime;
	}

	public void setLtime(String ltime) {
		this.ltime = ltime;
	}

	public int getItype() {
		return itype;
	}

	public void setItype(int itype) {
		this.itype = itype;
	}

	public int getIvalue() {
		return ivalue;
	}

	public void setIvalue(int ivalue) {
		this.ivalue = ivalue;
	}

}
