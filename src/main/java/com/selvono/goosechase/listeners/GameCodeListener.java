/*
 * Reports a game lookup outcome: not found, found with its Game, or fetch error.
 */
package com.selvono.goosechase.listeners;

import com.selvono.goosechase.model.Game;

public interface GameCodeListener {
    void gameNotFound();
    void gameFound(Game game);
    void gameFetchError();
}
