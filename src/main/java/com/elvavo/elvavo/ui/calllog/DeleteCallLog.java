/*
 * Parcelable holder of an enabled flag and a timestamp. CREATOR rebuilds instances through the
 * Parcel constructor, which must read fields in the same order that writeToParcel writes them.
 */
package com.elvavo.elvavo.ui.calllog;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable state of a call log deletion; only the enabled flag is written to the parcel.
 */
public class DeleteCallLog implements Parcelable {

	public static final Parcelable.Creator<DeleteCallLog> CREATOR = new Parcelable.Creator<DeleteCallLog>() {
		
		@Override
		public DeleteCallLog createFromParcel(Parcel parcel) {
			return parseCallLog(parcel);
		}
		
		@Override
		public DeleteCallLog[] newArray(int size) {
			return newCallLogArray(size);
		}
	
		public DeleteCallLog parseCallLog(Parcel parcel) {
			return new DeleteCallLog(parcel);
		}
		
		public DeleteCallLog[] newCallLogArray(int size) {
			return new DeleteCallLog[size];
		}
	};
	
	private long timestamp;
	
	private boolean enabled;
	
	
	public DeleteCallLog() {
		enabled = false;
		timestamp = 0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the flag as one byte, 1 for true and 0 for false. The Parcel constructor treats
		// any nonzero byte as true and leaves timestamp at zero.
		dest.writeByte((byte) (enabled? 1: 0));
	}

	
	public DeleteCallLog(Parcel src) {
		enabled = (src.readByte() != 0);
	}

}
