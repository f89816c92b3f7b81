/*
 * Stand-in for cameraview's markers.AutoFocusMarker (com.otaliastudios:cameraview 2.7.2, which
 * Maven Central serves but which needs a camera device and GL, both absent here): the marker
 * shown where the camera focuses.
 */
package com.otaliastudios.cameraview.markers;

public interface AutoFocusMarker {
}
