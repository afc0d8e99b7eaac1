// Stands in for the sign-in SDK (com.dradalin, a renamed Clerk SDK): only what SignOutService calls.
package com.dradalin.api

import com.dradalin.api.network.model.client.Client

object Clerk {
    // The app keeps its own session (Session), so the SDK's client is only held, never read.
    @Volatile
    private var client: Client = Client()

    fun updateClient(client: Client) {
        this.client = client
    }
}
