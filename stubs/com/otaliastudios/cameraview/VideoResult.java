/*
 * Stand-in for cameraview's VideoResult (com.otaliastudios:cameraview 2.7.2, which Maven Central
 * serves but which needs a camera device and GL, both absent here): a finished recording and the
 * file it was written to.
 */
package com.otaliastudios.cameraview;

import java.io.File;

public class VideoResult {

    private final File file;

    VideoResult(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
