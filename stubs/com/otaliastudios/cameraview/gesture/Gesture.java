/*
 * Stand-in for cameraview's gesture.Gesture (com.otaliastudios:cameraview 2.7.2, which Maven
 * Central serves but which needs a camera device and GL, both absent here): a gesture on the
 * preview that can be given an action.
 */
package com.otaliastudios.cameraview.gesture;

public enum Gesture {
    TAP
}
