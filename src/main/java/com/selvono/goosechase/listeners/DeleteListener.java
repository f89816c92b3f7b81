/*
 * Callback contract reporting whether a delete succeeded or failed, without details.
 */
package com.selvono.goosechase.listeners;

public interface DeleteListener {

    void deleteSuccessful();
    void deleteFailure();
}
