/*
 * Stand-in for cameraview's size.Size (com.otaliastudios:cameraview 2.7.2, which Maven Central
 * serves but which needs a camera device and GL, both absent here): a width and a height in
 * pixels.
 */
package com.otaliastudios.cameraview.size;

public class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) {
            return false;
        }
        Size other = (Size) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
