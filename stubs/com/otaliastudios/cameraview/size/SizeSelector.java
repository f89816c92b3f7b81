/*
 * Stand-in for cameraview's size.SizeSelector (com.otaliastudios:cameraview 2.7.2, which Maven
 * Central serves but which needs a camera device and GL, both absent here): picks, from the sizes
 * a camera offers, those it accepts, best first.
 */
package com.otaliastudios.cameraview.size;

import java.util.List;

public interface SizeSelector {
    List<Size> select(List<Size> source);
}
