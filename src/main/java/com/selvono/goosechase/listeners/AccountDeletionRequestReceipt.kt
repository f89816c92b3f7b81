/*
 * Response body carrying the identifier the server returns for a deletion request.
 */
package com.selvono.goosechase.listeners

data class AccountDeletionRequestReceipt(
    val receiptId: String
)
