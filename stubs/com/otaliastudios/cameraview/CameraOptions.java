/*
 * Stand-in for cameraview's CameraOptions (com.otaliastudios:cameraview 2.7.2, which Maven Central
 * serves but which needs a camera device and GL, both absent here): what the opened camera
 * supports. The app only receives it and reads nothing from it.
 */
package com.otaliastudios.cameraview;

public class CameraOptions {

    CameraOptions() {
    }
}
