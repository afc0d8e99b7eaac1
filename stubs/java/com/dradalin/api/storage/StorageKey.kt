// Stands in for the sign-in SDK's storage keys (com.dradalin, a renamed Clerk SDK).
package com.dradalin.api.storage

enum class StorageKey {
    DEVICE_TOKEN
}
