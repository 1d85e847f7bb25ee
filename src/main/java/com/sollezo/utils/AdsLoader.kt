/*
 * Shows one modal loading dialog over an activity and later dismisses it. `pdAdsLoader` holds the
 * current dialog, so a repeat `showLoader` call while it is visible does nothing, and
 * `dismissLoader` can find it to close it. The optional `branding` is read each time a dialog is
 * built. `setLoaderUI` must therefore run before `showLoader` to affect the result. Any exception
 * while building the dialog is logged and swallowed, and `pdAdsLoader` keeps its previous value.
 */
package com.sollezo.utils

import android.app.Activity
import android.app.Dialog
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import com.sollezo.R
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.CircularProgressIndicator

object AdsLoader {
    /**
     * Holds an activity-backed dialog until dismissLoader clears it.
     */
    var pdAdsLoader: Dialog? = null
    private var branding: LoaderUI? = null

    fun showLoader(activity: Activity, title: String = "") {

        if (pdAdsLoader != null && pdAdsLoader!!.isShowing) return


        try {

            AdsLogger.e(activity,"ShowLoader","Show")

            // The layout is inflated under this theme, and the Material card and progress
            // indicator read their attributes from it.
            val ctw = ContextThemeWrapper(activity, R.style.Theme_NewAdsTesting)
            val dialog = Dialog(ctw, R.style.Theme_NewAdsTesting)
            dialog.window?.setBackgroundDrawableResource(R.color.black70)
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Back can cancel the dialog, but touching outside it cannot.
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setContentView(R.layout.pd_loader_layout)

            AdsLogger.e(activity,"ShowLoader","Show")

            val cardView = dialog.findViewById<MaterialCardView>(R.id.rootLayout)
            val progressBar =
                dialog.findViewById<CircularProgressIndicator>(R.id.progressBar)
            val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)

            AdsLogger.e(activity,"ShowLoader","Show")

            // Every LoaderUI field is optional, and a null field keeps the layout's own value.
            // Color fields are resource ids resolved with ContextCompat.getColor, and size fields
            // are dimension resource ids converted with getDimensionPixelSize.
            branding?.let {

                AdsLogger.e(activity,"ShowLoader","Show")
                if (it.background != null) cardView.setCardBackgroundColor(
                    ContextCompat.getColor(
                        dialog.context, it.background
                    )
                )

                AdsLogger.e(activity,"ShowLoader","Show")
                if (it.cardStrokeColor != null) cardView.setStrokeColor(
                    ContextCompat.getColor(
                        dialog.context, it.cardStrokeColor
                    )
                )
                AdsLogger.e(activity,"ShowLoader","Show")
                // Unlike the other sizes, cornerRadius is not a dimension resource; its number is
                // used directly as the card radius in pixels.
                if (it.cornerRadius != null) cardView.radius = it.cornerRadius.toFloat()
                AdsLogger.e(activity,"ShowLoader","Show")
                if (it.loaderColor != null) progressBar.setIndicatorColor(
                    ContextCompat.getColor(
                        dialog.context, it.loaderColor
                    )
                )
                AdsLogger.e(activity,"ShowLoader","Show")
                if (it.typeface != null) tvTitle.typeface = it.typeface
                AdsLogger.e(activity,"ShowLoader","Show")
                if (it.textColor != null) tvTitle.setTextColor(
                    ContextCompat.getColor(
                        dialog.context, it.textColor
                    )
                )
                AdsLogger.e(activity,"ShowLoader","Show")
                if (it.trackColor != null) {
                    progressBar.invalidate()
                    progressBar.setTrackColor(
                        ContextCompat.getColor(
                            dialog.context, it.trackColor
                        )
                    )
                }
                AdsLogger.e(activity,"ShowLoader","Show")
                if (it.trackCornerRadius != null) progressBar.setTrackCornerRadius(
                    dialog.context.resources.getDimensionPixelSize(
                        it.trackCornerRadius
                    )
                )
                AdsLogger.e(activity,"ShowLoader","Show")
                if (it.indicatorSize != null) progressBar.setIndicatorSize(
                    dialog.context.resources.getDimensionPixelSize(
                        it.indicatorSize
                    )
                )
                AdsLogger.e(activity,"ShowLoader","Show")
                if (it.trackThickness != null) progressBar.setTrackThickness(
                    dialog.context.resources.getDimensionPixelSize(
                        it.trackThickness
                    )
                )
                AdsLogger.e(activity,"ShowLoader","Show")
                if (it.trackCornerRadius != null) progressBar.setTrackCornerRadius(
                    dialog.context.resources.getDimensionPixelSize(
                        it.trackCornerRadius
                    )
                )
                AdsLogger.e(activity,"ShowLoader","Show")
                if (it.indicatorInset != null) progressBar.setIndicatorInset(
                    dialog.context.resources.getDimensionPixelSize(
                        it.indicatorInset
                    )
                )
            }


            // A blank or whitespace-only title falls back to the loading_ads string.
            if (title.isNotBlank()) {
                tvTitle.text = title
            } else {
                tvTitle.text = dialog.context.getString(R.string.loading_ads)
            }
            dialog.show()
            // Stored only after show() returns, so a failure at any earlier step never records a
            // half-built dialog.
            pdAdsLoader = dialog
        } catch (e: Exception) {
            // Goes through AdsLogger, so it is printed only in debug modes; a null message is
            // logged as the text "null".
            AdsLogger.e(activity,"ShowLoader",e.message.toString())
        }
    }

    /**
     * Takes effect on the next showLoader call; a dialog that is already showing is not restyled.
     */
    fun setLoaderUI(branding: LoaderUI) {
        this.branding = branding
    }

    /**
     * Dismisses the dialog if it is still showing, and clears the reference either way, so one
     * already closed with Back does not keep its activity.
     */
    fun dismissLoader() {
        if (pdAdsLoader == null) return

        if (pdAdsLoader!!.isShowing) {
            pdAdsLoader?.dismiss()
        }
        pdAdsLoader = null
    }


}
