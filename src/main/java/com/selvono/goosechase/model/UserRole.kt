/*
 * Enumerates the three user roles; adding a role needs a new constant.
 */
package com.selvono.goosechase.model

enum class UserRole {
    PLAYER, ORGANIZER, ORG_OWNER
}
