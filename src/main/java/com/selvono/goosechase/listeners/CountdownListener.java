/*
 * Single callback fired to tell an implementer a countdown has finished.
 */
package com.selvono.goosechase.listeners;

public interface CountdownListener {

    void countdownFinished();
}
