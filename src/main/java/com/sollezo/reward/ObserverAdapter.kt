/*
 * Wraps a plain function as a LiveData Observer whose identity is the function, so two wrappers of
 * one function are interchangeable wherever observers are compared with equals or hashed.
 */
package com.sollezo.reward

import androidx.lifecycle.Observer

private class ObserverAdapter(
    private val function: (Any?) -> Unit
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * Two adapters wrapping the same function compare equal, even when they are separate
     * instances.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ObserverAdapter) return false
        return function == other.function
    }

    /**
     * Hashes the wrapped function so the hash stays consistent with equals.
     */
    override fun hashCode(): Int {
        return function.hashCode()
    }
}
