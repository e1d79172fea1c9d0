/*
 * Carries three int values, progress, current file size and total file size, as a Parcelable. This
 * lets them be put into an Intent or Bundle and rebuilt on the receiving side through CREATOR.
 */
package com.quavitec.privacy.models.containers;

import android.os.Parcel;
import android.os.Parcelable;

public class ApkDownloadProgress implements Parcelable {
    /**
     * Android finds this static field by name when unparcelling; it delegates to the private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ApkDownloadProgress> CREATOR = new Parcelable.Creator<ApkDownloadProgress>() {
        @Override
        public ApkDownloadProgress createFromParcel(Parcel in) {
            return new ApkDownloadProgress(in);
        }

        @Override
        public ApkDownloadProgress[] newArray(int size) {
            return new ApkDownloadProgress[size];
        }
    };
    public int currentFileSize;
    public int progress;
    public int totalFileSize;

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getCurrentFileSize() {
        return this.currentFileSize;
    }

    public int getProgress() {
        return this.progress;
    }

    public int getTotalFileSize() {
        return this.totalFileSize;
    }

    public void setCurrentFileSize(int currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel layout: progress, then current size, then total size. The
        // Parcel constructor must read in exactly this order, or values land in the wrong fields.
        dest.writeInt(this.progress);
        dest.writeInt(this.currentFileSize);
        dest.writeInt(this.totalFileSize);
    }

    /**
     * Fields start at zero until the setters are called.
     */
    public ApkDownloadProgress() {
    }

    private ApkDownloadProgress(Parcel in) {
        this.progress = in.readInt();
        this.currentFileSize = in.readInt();
        this.totalFileSize = in.readInt();
    }
}
