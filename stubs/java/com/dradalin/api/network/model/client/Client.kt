// Stands in for the sign-in SDK's client model (com.dradalin, a renamed Clerk SDK).
package com.dradalin.api.network.model.client

import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult

class Client {
    companion object {
        // There is no sign-in server behind the stand-in, so a refresh gives a fresh, empty Client.
        suspend fun getSkippingClientId(): ClerkResult<Client, ClerkErrorResponse> = ClerkResult.success(Client())
    }
}
