// Stands in for the sign-in SDK's result type (the Clerk SDK, com.clerk). It has exactly
// two subtypes, because SignOutService's `when` expressions rely on covering both.
package com.clerk.api.network.serialization

sealed class ClerkResult<out T, out E> {
    data class Success<out T>(val value: T) : ClerkResult<T, Nothing>()

    data class Failure<out E>(val error: E?, val throwable: Throwable?) : ClerkResult<Nothing, E>()

    companion object {
        fun <E> unknownFailure(throwable: Throwable): ClerkResult<Nothing, E> = Failure(null, throwable)

        fun <T> success(value: T): ClerkResult<T, Nothing> = Success(value)
    }
}

// The stand-in's error bodies carry no text, so the message comes from the throwable.
fun ClerkResult.Failure<*>.getErrorMessage(): String = throwable?.message ?: "Unknown error"
