// Stands in for the sign-in SDK's network API (com.dradalin, a renamed Clerk SDK): no sign-in
// service is rebuilt, so deleting the sessions always answers success with a fresh, empty Client.
package com.dradalin.api.network

import com.dradalin.api.network.model.client.Client
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult

object ClerkApi {
    val session = SessionApi()

    class SessionApi {
        suspend fun deleteSessions(): ClerkResult<Client, ClerkErrorResponse> = ClerkResult.success(Client())
    }
}
