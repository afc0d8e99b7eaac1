/*
 * Signs the user out by asking the server to delete all sessions, then resets the local device
 * token and client in a finally block, and finally tries to fetch a fresh client via
 * Client.getSkippingClientId. A server error is kept rather than thrown, so the caller sees it
 * only after local state has been reset.
 */
package com.clerk.api.signout

import com.clerk.api.Clerk
import com.clerk.api.log.ClerkLog
import com.clerk.api.network.ClerkApi
import com.clerk.api.network.model.client.Client
import com.clerk.api.network.model.error.ClerkErrorResponse
import com.clerk.api.network.serialization.ClerkResult
import com.clerk.api.network.serialization.getErrorMessage
import com.clerk.api.storage.StorageHelper
import com.clerk.api.storage.StorageKey

internal object SignOutService {
    /**
     * Signs out the current user and all sessions.
     *
     * @return ClerkResult containing the result of the operation.
     */
    suspend fun signOut(): ClerkResult<Unit, ClerkErrorResponse> {
        // Holds the server-side error until after the finally block has run, so the error can
        // still be returned.
        var serverError: Exception? = null

        try {
            try {
                val result = ClerkApi.session.deleteSessions()
                when (result) {
                    is ClerkResult.Success -> Clerk.updateClient(result.value)
                    is ClerkResult.Failure -> {
                        val exception = result.throwable as? Exception
                        // A failure whose throwable is not an Exception is wrapped with its error
                        // message, so it still counts as an error.
                        serverError = exception ?: Exception(result.getErrorMessage())
                    }
                }
            } catch (exception: Exception) {
                ClerkLog.w("Server sign-out failed: ${exception.message}")
                serverError = exception
            }
        } finally {
            // Local state is cleared even when the server call failed
            StorageHelper.deleteValue(StorageKey.DEVICE_TOKEN)
            // The empty Client drops cached sessions before the refresh; if the refresh fails,
            // this empty client remains.
            Clerk.updateClient(Client())
            // Refresh errors, whether returned or thrown, are only logged and never change the
            // returned result.
            runCatching {
                    when (val clientRefreshResult = Client.getSkippingClientId()) {
                        is ClerkResult.Success -> Clerk.updateClient(clientRefreshResult.value)
                        is ClerkResult.Failure ->
                            ClerkLog.w(
                                "Client refresh after sign-out failed: ${clientRefreshResult.getErrorMessage()}"
                            )
                    }
                }
                .onFailure { exception ->
                    ClerkLog.w("Client refresh after sign-out failed: ${exception.message}")
                }
        }

        // Any server error becomes an unknown failure that keeps only its message, or "Unknown
        // error" when there is none; otherwise the result is success.
        return serverError?.let { exception ->
            ClerkResult.unknownFailure(Exception(exception.message ?: "Unknown error"))
        } ?: ClerkResult.success(Unit)
    }
}
