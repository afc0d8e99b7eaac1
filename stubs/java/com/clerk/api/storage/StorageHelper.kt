// Stands in for the sign-in SDK's storage (the Clerk SDK, com.clerk). The stand-in never
// stores anything, so deleting a value has nothing to remove.
package com.clerk.api.storage

object StorageHelper {
    fun deleteValue(key: StorageKey) {}
}
