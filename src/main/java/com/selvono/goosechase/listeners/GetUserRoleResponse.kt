/*
 * Role lookup result; the owned organization name may be null.
 */
package com.selvono.goosechase.listeners

data class GetUserRoleResponse(
    val isGameOrganizer: Boolean,
    val nameOfOwnedOrganization: String?
)
