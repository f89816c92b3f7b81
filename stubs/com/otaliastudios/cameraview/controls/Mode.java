/*
 * Stand-in for cameraview's controls.Mode (com.otaliastudios:cameraview 2.7.2, which Maven
 * Central serves but which needs a camera device and GL, both absent here): whether the camera
 * takes pictures or videos.
 */
package com.otaliastudios.cameraview.controls;

public enum Mode {
    PICTURE,
    VIDEO
}
