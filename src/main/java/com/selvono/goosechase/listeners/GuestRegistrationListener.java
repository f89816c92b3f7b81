/*
 * Callback contract reporting whether guest registration succeeded or failed.
 */
package com.selvono.goosechase.listeners;

public interface GuestRegistrationListener {
    void RegistrationSuccessful();

    void RegistrationFailure();
}
