/*
 * Hands its context and each URL, even null, to a new RequestBuilder.
 */
package com.sollezo.utils.glide

import android.content.Context

class RequestManager(private val context: Context) {
    fun load(url: String?): RequestBuilder {
        return RequestBuilder(context, url)
    }
}
