/*
 * Callback pair reporting whether an account deletion request succeeded or failed.
 */
package com.selvono.goosechase.listeners

interface DeleteAccountListener {
    fun deleteAccountSuccess()
    fun deleteAccountFailure()
}
