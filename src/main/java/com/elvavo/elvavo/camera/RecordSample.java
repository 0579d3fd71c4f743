/*
 * Holds one recorded clip's file and rotation along with its real and requested lengths, and
 * carries them across a Parcel so they can be passed between Android components.
 */
package com.elvavo.elvavo.camera;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class RecordSample implements Parcelable {
	private File mFile;
	private int mRotation;
	/**
	 * Both lengths stay -1 until their setters run.
	 */
	private long mRealClipLength = -1;
	private long mRequestedclipLength = -1;

	/**
	 * Reads fields in the exact order writeToParcel writes them: real length, requested length,
	 * path, rotation; reordering either side corrupts the result.
	 */
	public RecordSample(Parcel in) {
		mRealClipLength = in.readLong();
		mRequestedclipLength = in.readLong();
		mFile = new File(in.readString());
		mRotation = in.readInt();
	}

	public RecordSample(File saveLocation, int rotation) {
		mFile = saveLocation;
		mRotation = rotation;
	}

	protected File getFile() {
		return mFile;
	}

	protected int getRotation() {
		return mRotation;
	}

	protected long getRealClipLength() {
		return mRealClipLength;
	}

	protected long getRequestedClipLength() {
		return mRequestedclipLength;
	}

	protected void setRealClipLength(long clipLength) {
		mRealClipLength = clipLength;
	}

	protected void setRequestedClipLength(long clipLength) {
		mRequestedclipLength = clipLength;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mRealClipLength);
		dest.writeLong(mRequestedclipLength);
		// Requires a non-null file; only the absolute path travels, and the reader rebuilds a File
		// from it.
		dest.writeString(mFile.getAbsolutePath());
		dest.writeInt(mRotation);
	}
	
	public static final Parcelable.Creator<RecordSample> CREATOR = new Parcelable.Creator<RecordSample>() {
		@Override
		public RecordSample createFromParcel(Parcel in) {
			return new RecordSample(in);
		}

		@Override
		public RecordSample[] newArray(int size) {
			return new RecordSample[size];
		}
	};
}
