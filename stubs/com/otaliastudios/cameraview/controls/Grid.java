/*
 * Stand-in for cameraview's controls.Grid (com.otaliastudios:cameraview 2.7.2, which Maven
 * Central serves but which needs a camera device and GL, both absent here): the grid drawn over
 * the preview.
 */
package com.otaliastudios.cameraview.controls;

public enum Grid {
    OFF,
    DRAW_3X3
}
