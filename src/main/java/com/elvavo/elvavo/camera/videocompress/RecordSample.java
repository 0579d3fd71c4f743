/*
 * Holds a recorded file, its sample count and optional start and end timestamps, and lets the
 * whole object travel as a Parcel. The timestamps stay -1 until their setters run; the file
 * travels as its absolute path and is rebuilt as a new File when read back.
 */
package com.elvavo.elvavo.camera.videocompress;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class RecordSample implements Parcelable {

    private File file;
    private int sampleCount;
    private long startTime = -1;
    private long endTime = -1;

    public RecordSample(File file, int sampleCount) {
        this.file = file;
        this.sampleCount = sampleCount;
    }

    public File getFile() {
        return file;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setStartTime(long timestamp) {
        startTime = timestamp;
    }

    public void setEndTime(long timestamp) {
        endTime = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly (two longs, the path string,
        // then the int); reordering either side mixes up the values.
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(file.getAbsolutePath());
        dest.writeInt(sampleCount);
    }

    public static final Creator<RecordSample> CREATOR = new Creator<RecordSample>() {
        @Override
        public RecordSample createFromParcel(Parcel source) {
            return readSample(source);
        }

        @Override
        public RecordSample[] newArray(int size) {
            return newSampleArray(size);
        }

        public RecordSample readSample(Parcel in) {
            return new RecordSample(in);
        }

        public RecordSample[] newSampleArray(int size) {
            return new RecordSample[size];
        }
    };


    /**
     * Reads the fields in the same order writeToParcel wrote them.
     */
    public RecordSample(Parcel in) {
        startTime = in.readLong();
        endTime = in.readLong();
        file = new File(in.readString());
        sampleCount = in.readInt();
    }
}
