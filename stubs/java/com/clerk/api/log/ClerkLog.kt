// Stands in for the sign-in SDK's logger (the Clerk SDK, com.clerk).
package com.clerk.api.log

import android.util.Log

object ClerkLog {
    fun w(message: String) {
        Log.w("ClerkLog", message)
    }
}
