/*
 * Stand-in for coreprogress's ProgressUIListener (io.github.lizhangqu:coreprogress, not served by
 * Maven Central): told on the main looper how much of a request body has been written.
 */
package io.github.lizhangqu.coreprogress;

public abstract class ProgressUIListener {

    /**
     * @param numBytes   bytes written so far
     * @param totalBytes the body's length, or -1 when unknown
     * @param percent    numBytes / totalBytes, from 0 to 1 (0 while the length is unknown)
     * @param speed      bytes per second since writing began
     */
    public abstract void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    /** Called once the whole body has been written. */
    public void onUIProgressFinish() {
    }
}
