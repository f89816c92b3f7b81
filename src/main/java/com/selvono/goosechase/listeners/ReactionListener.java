/*
 * Reports a reaction write, passing the resulting id on success only.
 */
package com.selvono.goosechase.listeners;

public interface ReactionListener {

    void reactionWriteSuccess(String id);
    void reactionWriteFailure();
}
