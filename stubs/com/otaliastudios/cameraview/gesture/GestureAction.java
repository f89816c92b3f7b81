/*
 * Stand-in for cameraview's gesture.GestureAction (com.otaliastudios:cameraview 2.7.2, which
 * Maven Central serves but which needs a camera device and GL, both absent here): what a gesture
 * on the preview does.
 */
package com.otaliastudios.cameraview.gesture;

public enum GestureAction {
    NONE,
    AUTO_FOCUS
}
