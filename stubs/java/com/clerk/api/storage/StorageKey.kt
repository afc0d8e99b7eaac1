// Stands in for the sign-in SDK's storage keys (the Clerk SDK, com.clerk).
package com.clerk.api.storage

enum class StorageKey {
    DEVICE_TOKEN
}
