/*
 * Stand-in for cameraview's controls.Audio (com.otaliastudios:cameraview 2.7.2, which Maven
 * Central serves but which needs a camera device and GL, both absent here): whether a video
 * records sound.
 */
package com.otaliastudios.cameraview.controls;

public enum Audio {
    OFF,
    ON
}
