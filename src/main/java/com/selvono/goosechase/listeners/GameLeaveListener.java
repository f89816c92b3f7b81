/*
 * Reports leaving a game, passing the TeamMember on success and nothing on failure.
 */
package com.selvono.goosechase.listeners;

import com.selvono.goosechase.model.TeamMember;

public interface GameLeaveListener {

    void GameLeaveSuccessful(TeamMember teamMember);
    void GameLeaveFailure();
}
