// Stands in for the sign-in SDK's logger (com.dradalin, a renamed Clerk SDK).
package com.dradalin.api.log

import android.util.Log

object ClerkLog {
    fun w(message: String) {
        Log.w("ClerkLog", message)
    }
}
