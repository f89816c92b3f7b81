/*
 * Login outcome callbacks, where failure carries an error string for the caller.
 */
package com.selvono.goosechase.listeners;

public interface LoginListener {

    void loginSuccess();

    void loginFailure(String error);
}
