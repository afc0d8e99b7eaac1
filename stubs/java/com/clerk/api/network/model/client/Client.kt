// Stands in for the sign-in SDK's client model (the Clerk SDK, com.clerk).
package com.clerk.api.network.model.client

import com.clerk.api.network.model.error.ClerkErrorResponse
import com.clerk.api.network.serialization.ClerkResult

class Client {
    companion object {
        // There is no sign-in server behind the stand-in, so a refresh gives a fresh, empty Client.
        suspend fun getSkippingClientId(): ClerkResult<Client, ClerkErrorResponse> = ClerkResult.success(Client())
    }
}
