/*
 * Holds a video edit, meaning a crop rectangle plus start and end times, and passes it between
 * Android components as a Parcelable. instanceWith builds one from a MediaSubmissionComposition's
 * position and size, copy duplicates it, and scaled returns a copy with every crop edge
 * multiplied. writeToParcel and the Parcel constructor must read and write the fields in the same
 * order.
 */
package com.selvono.goosechase.model;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class VideoComposition implements Parcelable{
    private Rect cropRect;
    private double startTime = 0;
    private double endTime = 0;

    public VideoComposition(){

    }

    /**
     * Reads in the order writeToParcel writes: rectangle, start time, end time.
     */
    protected VideoComposition(Parcel in) {
        cropRect = in.readParcelable(Rect.class.getClassLoader());
        startTime = in.readDouble();
        endTime = in.readDouble();
    }

    public static final Creator<VideoComposition> CREATOR = new Creator<VideoComposition>() {
        @Override
        public VideoComposition createFromParcel(Parcel in) {
            return new VideoComposition(in);
        }

        @Override
        public VideoComposition[] newArray(int size) {
            return new VideoComposition[size];
        }
    };

    public static VideoComposition instanceWith(MediaSubmissionComposition composition){
        VideoComposition videoComposition = new VideoComposition();
        videoComposition.startTime = composition.getStartTime();
        videoComposition.endTime = composition.getEndTime();
        // Rect takes right and bottom edges, not a size. For x=10, y=20, width=100 and height=50
        // this gives (10, 20, 110, 70), and the casts truncate fractions.
        videoComposition.cropRect = new Rect((int)composition.getX(), (int)composition.getY(), (int)(composition.getX() + composition.getWidth()), (int)(composition.getY() + composition.getHeight()));
        return videoComposition;
    }

    public VideoComposition copy(){
        VideoComposition videoComposition = new VideoComposition();
        // A new Rect is needed so that scaled can change the copy's edges without touching this
        // object. This method needs a non-null cropRect.
        videoComposition.cropRect = new Rect(this.cropRect.left, this.cropRect.top, this.cropRect.right, this.cropRect.bottom);
        videoComposition.startTime = this.startTime;
        videoComposition.endTime = this.endTime;
        return videoComposition;
    }

    /**
     * Times stay unchanged. With factor 0.5, the rectangle (10, 20, 110, 70) becomes (5, 10, 55,
     * 35), and each edge is truncated toward zero.
     */
    public VideoComposition scaled(Float factor){
        VideoComposition videoComposition = this.copy();
        Rect rect = videoComposition.cropRect;
        rect.top = (int)(rect.top * factor);
        rect.left = (int)(rect.left * factor);
        rect.bottom = (int)(rect.bottom * factor);
        rect.right = (int)(rect.right * factor);


        return videoComposition;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    public double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, or the values are read back into the wrong
        // fields.
        dest.writeParcelable(cropRect, flags);
        dest.writeDouble(startTime);
        dest.writeDouble(endTime);
    }
}
