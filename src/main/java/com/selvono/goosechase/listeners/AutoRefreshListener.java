/*
 * Callback contract with one no-argument refresh hook for implementers to reload.
 */
package com.selvono.goosechase.listeners;

public interface AutoRefreshListener {

    void refresh();
}
