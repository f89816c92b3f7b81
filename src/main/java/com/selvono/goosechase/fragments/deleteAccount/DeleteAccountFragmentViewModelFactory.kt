/*
 * Builds the delete-account view model and hands it the application that was given to the factory.
 */
package com.selvono.goosechase.fragments.deleteAccount

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selvono.goosechase.GooseChaseApplication

/**
 * Builds DeleteAccountFragmentViewModel, which needs the application for its repository.
 */
class DeleteAccountFragmentViewModelFactory(private val application: GooseChaseApplication) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast is unchecked because modelClass is ignored: every request gets a
        // DeleteAccountFragmentViewModel.
        return DeleteAccountFragmentViewModel(application) as T
    }
}
