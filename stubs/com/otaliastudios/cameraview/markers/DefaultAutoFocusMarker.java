/*
 * Stand-in for cameraview's markers.DefaultAutoFocusMarker (com.otaliastudios:cameraview 2.7.2,
 * which Maven Central serves but which needs a camera device and GL, both absent here): the
 * library's own focus marker.
 */
package com.otaliastudios.cameraview.markers;

public class DefaultAutoFocusMarker implements AutoFocusMarker {
}
