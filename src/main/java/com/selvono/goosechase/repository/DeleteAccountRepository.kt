/*
 * Wraps both API calls so callers never see exceptions: on failure, role lookup yields null and
 * deletion yields false, after the error is logged and reported to Crashlytics.
 */
package com.selvono.goosechase.repository

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selvono.goosechase.GooseChaseApplication
import com.selvono.goosechase.listeners.GetUserRoleResponse
import com.selvono.goosechase.network.GooseChaseNetworkModule
import timber.log.Timber

class DeleteAccountRepository(application: GooseChaseApplication) {

    private val apiClient = GooseChaseNetworkModule(application).getGooseChaseApiClient()

    suspend fun getUserRole(): GetUserRoleResponse? {
        var result: GetUserRoleResponse? = null
        try {
             // Non-2xx responses and body parse errors throw here, so they also produce null.
             result = apiClient.getUserRole()

        } catch (e: Exception) {
            Timber.e("DeleteAccountRepository.getUserRole(): Api Response Failed")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return result
    }

    suspend fun deleteUserAccount(): Boolean {
        var isRequestSuccessful = false
        try {
            val result = apiClient.deleteUserAccount()
            // A 4xx or 5xx status counts as failure without throwing; only network or conversion
            // errors reach the catch.
            isRequestSuccessful = result.isSuccessful
        } catch (e: Exception) {
            Timber.e("DeleteAccountRepository.deleteUserAccount(): API Response Failed")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return isRequestSuccessful
    }
}
