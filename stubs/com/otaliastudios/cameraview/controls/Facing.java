/*
 * Stand-in for cameraview's controls.Facing (com.otaliastudios:cameraview 2.7.2, which Maven
 * Central serves but which needs a camera device and GL, both absent here): which camera is used.
 */
package com.otaliastudios.cameraview.controls;

public enum Facing {
    BACK,
    FRONT
}
