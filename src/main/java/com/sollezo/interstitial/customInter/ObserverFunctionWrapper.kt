package com.sollezo.interstitial.customInter

import androidx.lifecycle.Observer

/**
 * Observer wrapper that relays [onChanged] to a lambda.
 */
internal class ObserverFunctionWrapper(
    private val function: (Any?) -> Unit
) : Observer<Any?> {

    /**
     * Passes every LiveData value to the wrapped lambda unchanged, including null.
     */
    override fun onChanged(value: Any?) {
        function(value)
    }

    // Two wrappers are equal when they wrap the same function.
    override fun equals(other: Any?): Boolean =
        other is ObserverFunctionWrapper && function == other.function

    /**
     * Matches equals, so wrappers around the same function give the same hash.
     */
    override fun hashCode(): Int = function.hashCode()
}
