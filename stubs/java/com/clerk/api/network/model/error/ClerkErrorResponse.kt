// Stands in for the sign-in SDK's error body (the Clerk SDK, com.clerk); only its type is used.
package com.clerk.api.network.model.error

class ClerkErrorResponse
