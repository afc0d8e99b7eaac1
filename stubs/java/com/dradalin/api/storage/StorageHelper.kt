// Stands in for the sign-in SDK's storage (com.dradalin, a renamed Clerk SDK). The stand-in never
// stores anything, so deleting a value has nothing to remove.
package com.dradalin.api.storage

object StorageHelper {
    fun deleteValue(key: StorageKey) {}
}
