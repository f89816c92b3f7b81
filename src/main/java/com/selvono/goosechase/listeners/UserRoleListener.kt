/*
 * Callback pair delivering a role lookup result or signalling its failure.
 */
package com.selvono.goosechase.listeners

interface UserRoleListener {
    fun getUserRoleSuccess(response: GetUserRoleResponse)
    fun getUserRoleFailure()
}
