// Stands in for the sign-in SDK's error body (com.dradalin, a renamed Clerk SDK); only its type is used.
package com.dradalin.api.network.model.error

class ClerkErrorResponse
