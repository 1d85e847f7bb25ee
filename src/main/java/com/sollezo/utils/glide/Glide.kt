package com.sollezo.utils.glide

import android.app.Activity
import android.content.Context
import android.view.View

object Glide {
    fun with(context: Context) = RequestManager(context)
    /**
     * The cast picks the Context overload instead of recursing into itself.
     */
    fun with(activity: Activity) = RequestManager(activity as Context)
    fun with(view: View) = RequestManager(view.context)
}
