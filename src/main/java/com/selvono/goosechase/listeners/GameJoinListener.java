/*
 * Join outcome: success passes the TeamMember, and four callbacks separate distinct failure
 * reasons.
 */
package com.selvono.goosechase.listeners;

import com.selvono.goosechase.model.TeamMember;

public interface GameJoinListener {

    void gameJoined(TeamMember teamMember);
    void gameJoinFailure();
    void gameDuplicateName();
    void gameMaxUsers();
    void gameTeamDeleted();
}
