/*
 * Holds a crop frame and a mirror flag for an image and carries them between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order: the frame first, then one byte for the flag.
 */
package com.selvono.goosechase.model;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageComposition implements Parcelable {

    private Rect frame;
    /**
     * Tri-state: null stays distinct from false when parcelled.
     */
    private Boolean mirrored = false;

    public ImageComposition() {

    }

    public Rect getFrame() {
        return frame;
    }

    public void setFrame(Rect frame) {
        this.frame = frame;
    }

    public Boolean getMirrored() {
        return mirrored;
    }

    public void setMirrored(Boolean mirrored) {
        this.mirrored = mirrored;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(frame, flags);
        // Encodes the nullable flag as 0 for null, 1 for true and 2 for false.
        dest.writeByte((byte) (mirrored == null ? 0 : mirrored ? 1 : 2));
    }

    protected ImageComposition(Parcel in) {
        this.frame = in.readParcelable(Rect.class.getClassLoader());
        byte value = in.readByte();
        // Any byte other than 0 or 1 decodes to false, which matches the 2 written for false.
        this.mirrored = value == 0 ? null : value == 1;
    }

    public static final Creator<ImageComposition> CREATOR = new Creator<ImageComposition>() {
        @Override
        public ImageComposition createFromParcel(Parcel source) {
            return new ImageComposition(source);
        }

        @Override
        public ImageComposition[] newArray(int size) {
            return new ImageComposition[size];
        }
    };
}
