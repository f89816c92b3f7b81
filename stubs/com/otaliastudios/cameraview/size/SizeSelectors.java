/*
 * Stand-in for cameraview's size.SizeSelectors (com.otaliastudios:cameraview 2.7.2, which Maven
 * Central serves but which needs a camera device and GL, both absent here): ready-made size
 * selectors and a way to chain them.
 */
package com.otaliastudios.cameraview.size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SizeSelectors {

    private SizeSelectors() {
    }

    /** Sizes at least this wide. */
    public static SizeSelector minWidth(final int width) {
        return new SizeSelector() {
            @Override
            public List<Size> select(List<Size> source) {
                List<Size> result = new ArrayList<>();
                for (Size size : source) {
                    if (size.getWidth() >= width) {
                        result.add(size);
                    }
                }
                return result;
            }
        };
    }

    /** Sizes at least this high. */
    public static SizeSelector minHeight(final int height) {
        return new SizeSelector() {
            @Override
            public List<Size> select(List<Size> source) {
                List<Size> result = new ArrayList<>();
                for (Size size : source) {
                    if (size.getHeight() >= height) {
                        result.add(size);
                    }
                }
                return result;
            }
        };
    }

    /** Every size, smallest area first. */
    public static SizeSelector smallest() {
        return new SizeSelector() {
            @Override
            public List<Size> select(List<Size> source) {
                List<Size> result = new ArrayList<>(source);
                Collections.sort(result, new Comparator<Size>() {
                    @Override
                    public int compare(Size a, Size b) {
                        return Long.compare((long) a.getWidth() * a.getHeight(), (long) b.getWidth() * b.getHeight());
                    }
                });
                return result;
            }
        };
    }

    /** Applies each selector in turn to what the one before kept. */
    public static SizeSelector and(final SizeSelector... selectors) {
        return new SizeSelector() {
            @Override
            public List<Size> select(List<Size> source) {
                List<Size> result = source;
                for (SizeSelector selector : selectors) {
                    result = selector.select(result);
                }
                return result;
            }
        };
    }
}
