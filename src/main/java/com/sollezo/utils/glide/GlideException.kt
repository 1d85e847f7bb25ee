/*
 * Carries a message and optional cause, also readable through the throwable property.
 */
package com.sollezo.utils.glide

class GlideException(message: String?, val throwable: Throwable? = null) : Exception(message, throwable)
