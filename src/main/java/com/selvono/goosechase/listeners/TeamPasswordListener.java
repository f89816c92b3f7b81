/*
 * Three-way result of checking a team password: correct, incorrect, or error.
 */
package com.selvono.goosechase.listeners;

public interface TeamPasswordListener {
    void teamPasswordCorrect();
    void teamPasswordIncorrect();
    void teamPasswordError();
}
