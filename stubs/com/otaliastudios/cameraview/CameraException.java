/*
 * Stand-in for cameraview's CameraException (com.otaliastudios:cameraview 2.7.2, which Maven
 * Central serves but which needs a camera device and GL, both absent here): a camera failure and
 * its reason.
 */
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {

    public static final int REASON_UNKNOWN = 0;
    public static final int REASON_PICTURE_FAILED = 4;
    public static final int REASON_VIDEO_FAILED = 5;

    private final int reason;

    public CameraException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public CameraException(Throwable cause, int reason) {
        super(cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
