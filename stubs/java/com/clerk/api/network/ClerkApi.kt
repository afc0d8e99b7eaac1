// Stands in for the sign-in SDK's network API (the Clerk SDK, com.clerk): no sign-in
// service is rebuilt, so deleting the sessions always answers success with a fresh, empty Client.
package com.clerk.api.network

import com.clerk.api.network.model.client.Client
import com.clerk.api.network.model.error.ClerkErrorResponse
import com.clerk.api.network.serialization.ClerkResult

object ClerkApi {
    val session = SessionApi()

    class SessionApi {
        suspend fun deleteSessions(): ClerkResult<Client, ClerkErrorResponse> = ClerkResult.success(Client())
    }
}
