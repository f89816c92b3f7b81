/*
 * Save outcome callbacks, where failure passes a string failure code.
 */
package com.selvono.goosechase.listeners;

public interface SaveListener {

    void SaveSuccessful();

    void SaveFailure(String failureCode);
}
