/*
 * Three-way result of checking a game password: correct, incorrect, or error.
 */
package com.selvono.goosechase.listeners;

public interface GamePasswordListener {
    void gamePasswordCorrect();
    void gamePasswordIncorrect();
    void gamePasswordError();
}
