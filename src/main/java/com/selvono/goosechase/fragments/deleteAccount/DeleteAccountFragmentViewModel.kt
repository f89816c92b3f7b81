/*
 * Holds the delete-account state for the fragment. On creation it fetches the user's role on the
 * IO dispatcher and posts it, and on request it deletes the account and posts the boolean result.
 * It also maps the role response to a privately kept UserRole, which is reported to analytics only
 * after a successful deletion.
 */
package com.selvono.goosechase.fragments.deleteAccount

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvono.goosechase.GooseChaseApplication
import com.selvono.goosechase.analytics.Analytics
import com.selvono.goosechase.listeners.GetUserRoleResponse
import com.selvono.goosechase.model.UserRole
import com.selvono.goosechase.repository.DeleteAccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteAccountFragmentViewModel(application: GooseChaseApplication) : ViewModel() {
    private val deleteAccountRepository: DeleteAccountRepository = DeleteAccountRepository(application)


    private val _userRoleInfo = MutableLiveData<GetUserRoleResponse>()
    val userRoleInfo: LiveData<GetUserRoleResponse>
        get() = _userRoleInfo


    private val _accountDeletionSuccessful = MutableLiveData<Boolean>()
    val accountDeletionSuccessful: LiveData<Boolean>
        get() = _accountDeletionSuccessful

    /**
     * Stays null until a non-null role response arrives, and while it is null a successful
     * deletion is not tracked.
     */
    private var userRole: UserRole? = null

    init {
        loadUserRole()
    }

    fun deleteAccount() {
        viewModelScope.launch(Dispatchers.IO) {
           val success = deleteAccountRepository.deleteUserAccount()
            // Uses postValue because this coroutine runs off the main thread.
            _accountDeletionSuccessful.postValue(success)
            if (success && userRole != null) {
                userRole?.let { Analytics.getInstance().trackAccountDeletionRequest(it) }
            }
        }
    }

    private fun loadUserRole() {
        viewModelScope.launch(Dispatchers.IO) {
            // A null response is still posted, and the fragment treats it as a network failure.
            val userRoleResponse = deleteAccountRepository.getUserRole()
            _userRoleInfo.postValue(userRoleResponse)
            userRoleResponse?.let { setUserRole(it) }
        }
    }

    private fun setUserRole(userRoleResponse: GetUserRoleResponse){
        // Non-organizers are PLAYER whatever the organization name is. An organizer with a null or
        // empty organization name is ORGANIZER, and any other organizer is ORG_OWNER.
        userRole = if(!userRoleResponse.isGameOrganizer) {
            UserRole.PLAYER
        } else if (userRoleResponse.nameOfOwnedOrganization.isNullOrEmpty()) {
            UserRole.ORGANIZER
        } else {
            UserRole.ORG_OWNER
        }
    }
}
