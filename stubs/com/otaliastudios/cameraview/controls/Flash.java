/*
 * Stand-in for cameraview's controls.Flash (com.otaliastudios:cameraview 2.7.2, which Maven
 * Central serves but which needs a camera device and GL, both absent here): the flash mode.
 */
package com.otaliastudios.cameraview.controls;

public enum Flash {
    OFF,
    ON,
    AUTO,
    TORCH
}
