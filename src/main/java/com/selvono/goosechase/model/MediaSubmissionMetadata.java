/*
 * Holds the optional size, crop, zoom and trim values of a media item as boxed numbers, where null
 * means the value is not set. The class is Parcelable so Android components can pass it along.
 * convertToPostHashmap turns the values that are set into upload fields, which MediaSubmission
 * nests under "metadata". The parcel constructor and writeToParcel must visit all thirteen fields
 * in the same order and with the same int or float type. Each field is written as a presence byte,
 * followed by its value only when the value is present.
 */
package com.selvono.goosechase.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class MediaSubmissionMetadata implements Parcelable {
    // Common
    private Integer originalWidth;
    private Integer originalHeight;
    /**
     * Ratios are floats while sizes and origins are ints; the same split decides readFloat or
     * readInt in the parcel code.
     */
    private Float originalAspectRatio;

    /**
     * Crop origin and the size after cropping, sent as new_origin_x, new_origin_y, new_width and
     * new_height; aspectRatio goes out as new_aspect_ratio.
     */
    private Integer originX;
    private Integer originY;
    private Integer width;
    private Integer height;
    private Float aspectRatio;

    /**
     * Sent as zoom_ratio; nothing in this class derives it from the other values.
     */
    private Float zoomRatio;

    // Video
    private Float originalLength;
    /**
     * Sent as new_length_sec, next to originalLength as orig_length_sec.
     */
    private Float length;

    /**
     * Trim amounts at the start and end, sent with _sec keys; this class does not check them
     * against the lengths.
     */
    private Float leadingTrimOffset;
    private Float trailingTrimOffset;

    /**
     * Every field starts null, so nothing counts as present, in the map or the parcel, until a
     * setter runs.
     */
    public MediaSubmissionMetadata() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A 0 byte means the field
     * was null, and anything else means a value follows. Reordering or retyping one field here
     * without the same change in writeToParcel shifts every later read.
     */
    protected MediaSubmissionMetadata(Parcel in) {
        if (in.readByte() == 0) {
            originalWidth = null;
        } else {
            originalWidth = in.readInt();
        }
        if (in.readByte() == 0) {
            originalHeight = null;
        } else {
            originalHeight = in.readInt();
        }
        if (in.readByte() == 0) {
            originalAspectRatio = null;
        } else {
            originalAspectRatio = in.readFloat();
        }
        if (in.readByte() == 0) {
            originX = null;
        } else {
            originX = in.readInt();
        }
        if (in.readByte() == 0) {
            originY = null;
        } else {
            originY = in.readInt();
        }
        if (in.readByte() == 0) {
            width = null;
        } else {
            width = in.readInt();
        }
        if (in.readByte() == 0) {
            height = null;
        } else {
            height = in.readInt();
        }
        if (in.readByte() == 0) {
            aspectRatio = null;
        } else {
            aspectRatio = in.readFloat();
        }
        if (in.readByte() == 0) {
            zoomRatio = null;
        } else {
            zoomRatio = in.readFloat();
        }
        if (in.readByte() == 0) {
            originalLength = null;
        } else {
            originalLength = in.readFloat();
        }
        if (in.readByte() == 0) {
            length = null;
        } else {
            length = in.readFloat();
        }
        if (in.readByte() == 0) {
            leadingTrimOffset = null;
        } else {
            leadingTrimOffset = in.readFloat();
        }
        if (in.readByte() == 0) {
            trailingTrimOffset = null;
        } else {
            trailingTrimOffset = in.readFloat();
        }
    }

    public Integer getOriginalWidth() {
        return originalWidth;
    }

    public void setOriginalWidth(Integer originalWidth) {
        this.originalWidth = originalWidth;
    }

    public Integer getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(Integer originalHeight) {
        this.originalHeight = originalHeight;
    }

    public Float getOriginalAspectRatio() {
        return originalAspectRatio;
    }

    public void setOriginalAspectRatio(Float originalAspectRatio) {
        this.originalAspectRatio = originalAspectRatio;
    }

    public Integer getOriginX() {
        return originX;
    }

    public void setOriginX(Integer originX) {
        this.originX = originX;
    }

    public Integer getOriginY() {
        return originY;
    }

    public void setOriginY(Integer originY) {
        this.originY = originY;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(Float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public Float getZoomRatio() {
        return zoomRatio;
    }

    public void setZoomRatio(Float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public Float getOriginalLength() {
        return originalLength;
    }

    public void setOriginalLength(Float originalLength) {
        this.originalLength = originalLength;
    }

    public Float getLength() {
        return length;
    }

    public void setLength(Float length) {
        this.length = length;
    }

    public Float getLeadingTrimOffset() {
        return leadingTrimOffset;
    }

    public void setLeadingTrimOffset(Float leadingTrimOffset) {
        this.leadingTrimOffset = leadingTrimOffset;
    }

    public Float getTrailingTrimOffset() {
        return trailingTrimOffset;
    }

    public void setTrailingTrimOffset(Float trailingTrimOffset) {
        this.trailingTrimOffset = trailingTrimOffset;
    }

    /**
     * Adds a key only for fields that are set, so metadata with nothing set yields an empty map.
     * For example, with only width 640 and height 480 set, the result is {new_width=640,
     * new_height=480}; the orig_ keys are absent, not null.
     */
    public HashMap<String, Object> convertToPostHashmap() {
        HashMap<String, Object> data = new HashMap<String, Object>();

        if (originalWidth != null) {
            data.put("orig_width", originalWidth);
        }

        if (originalHeight != null) {
            data.put("orig_height", originalHeight);
        }

        if (originalAspectRatio != null) {
            data.put("orig_aspect_ratio", originalAspectRatio);
        }

        if (originX != null) {
            data.put("new_origin_x", originX);
        }

        if (originY != null) {
            data.put("new_origin_y", originY);
        }

        if (width != null) {
            data.put("new_width", width);
        }

        if (height != null) {
            data.put("new_height", height);
        }

        if (aspectRatio != null) {
            data.put("new_aspect_ratio", aspectRatio);
        }

        if (zoomRatio != null) {
            data.put("zoom_ratio", zoomRatio);
        }

        if (originalLength != null) {
            data.put("orig_length_sec", originalLength);
        }

        if (length != null) {
            data.put("new_length_sec", length);
        }

        if (leadingTrimOffset != null) {
            data.put("leading_trim_offset_sec", leadingTrimOffset);
        }

        if (trailingTrimOffset != null) {
            data.put("trailing_trim_offset_sec", trailingTrimOffset);
        }

        return data;
    }

    /**
     * Returns 0 because the parcel holds only numbers and presence bytes, with no file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes each field as a 0 byte when it is null, or as a 1 byte followed by its int or float.
     * For example, with only originalWidth 1080 set, the parcel holds 1, then 1080, then twelve 0
     * bytes, one for each remaining field. The null checks also keep writeInt and writeFloat from
     * unboxing a null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (originalWidth == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(originalWidth);
        }
        if (originalHeight == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(originalHeight);
        }
        if (originalAspectRatio == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeFloat(originalAspectRatio);
        }
        if (originX == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(originX);
        }
        if (originY == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(originY);
        }
        if (width == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(width);
        }
        if (height == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(height);
        }
        if (aspectRatio == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeFloat(aspectRatio);
        }
        if (zoomRatio == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeFloat(zoomRatio);
        }
        if (originalLength == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeFloat(originalLength);
        }
        if (length == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeFloat(length);
        }
        if (leadingTrimOffset == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeFloat(leadingTrimOffset);
        }
        if (trailingTrimOffset == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeFloat(trailingTrimOffset);
        }
    }

    /**
     * Lets Android rebuild instances from a parcel through the protected constructor; newArray
     * only makes an array of nulls of the given size.
     */
    public static final Parcelable.Creator<MediaSubmissionMetadata> CREATOR = new Parcelable.Creator<MediaSubmissionMetadata>() {
        @Override
        public MediaSubmissionMetadata createFromParcel(Parcel in) {
            return new MediaSubmissionMetadata(in);
        }

        @Override
        public MediaSubmissionMetadata[] newArray(int size) {
            return new MediaSubmissionMetadata[size];
        }
    };
}
