/*
 * Retrofit endpoints for reading the user's role and requesting account deletion.
 */
package com.selvono.goosechase.network

import com.selvono.goosechase.listeners.AccountDeletionRequestReceipt
import com.selvono.goosechase.listeners.GetUserRoleResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST

interface GooseChaseApiService {

    @GET("user/role")
    suspend fun getUserRole(): GetUserRoleResponse

    /**
     * Wrapped in Response, so HTTP error statuses return normally instead of throwing.
     */
    @POST("account-deletion")
    suspend fun deleteUserAccount(): Response<AccountDeletionRequestReceipt>
}
