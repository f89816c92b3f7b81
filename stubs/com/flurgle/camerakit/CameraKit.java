/*
 * Stand-in for CameraKit's constants (com.flurgle:camerakit, not served by Maven Central; the
 * camera device is absent here).
 */
package com.flurgle.camerakit;

public class CameraKit {

    public static class Constants {
        public static final int FACING_BACK = 0;
        public static final int FACING_FRONT = 1;

        public static final int FLASH_OFF = 0;
        public static final int FLASH_ON = 1;
        public static final int FLASH_AUTO = 2;
        public static final int FLASH_TORCH = 3;
    }
}
