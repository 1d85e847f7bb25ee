/*
 * Each overload wraps a Context, Activity or a View's context in a new RequestManager.
 */
package com.sollezo.utils.glide

import android.app.Activity
import android.content.Context
import android.view.View

object Glide {
    fun with(context: Context) = RequestManager(context)
    fun with(activity: Activity) = RequestManager(activity)
    fun with(view: View) = RequestManager(view.context)
}
