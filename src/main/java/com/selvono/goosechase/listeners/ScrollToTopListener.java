/*
 * Single no-argument callback asking the implementer to scroll to the top.
 */
package com.selvono.goosechase.listeners;

public interface ScrollToTopListener {

    void scrollToTop();
}
