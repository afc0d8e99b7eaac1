// Stands in for the sign-in SDK (the Clerk SDK, com.clerk): only what SignOutService calls.
package com.clerk.api

import com.clerk.api.network.model.client.Client

object Clerk {
    // The app keeps its own session (Session), so the SDK's client is only held, never read.
    @Volatile
    private var client: Client = Client()

    fun updateClient(client: Client) {
        this.client = client
    }
}
