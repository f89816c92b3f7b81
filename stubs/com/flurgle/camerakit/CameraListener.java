/*
 * Stand-in for CameraKit's CameraListener (com.flurgle:camerakit, not served by Maven Central):
 * what CameraView tells the screen, on the main looper. Every method does nothing unless
 * overridden.
 */
package com.flurgle.camerakit;

import java.io.File;

public abstract class CameraListener {

    public void onCameraOpened() {
    }

    public void onCameraClosed() {
    }

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoStarted() {
    }

    public void onVideoTaken(File video) {
    }

    public void onVideoFailed(Exception e) {
    }
}
