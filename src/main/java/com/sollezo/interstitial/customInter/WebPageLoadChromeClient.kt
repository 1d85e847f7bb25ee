package com.sollezo.interstitial.customInter

import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * WebPageLoadChromeClient
 *
 * Provides a "page loaded" signal using progress change: progress >= 60% is treated
 * as sufficiently loaded.
 *
 * @param onLoadedAction Callback invoked once progress >= 60%.
 */
class WebPageLoadChromeClient(
    private val onLoadedAction: () -> Unit
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // This fires on every progress update at or above 60, so the callback can run several
        // times per load.
        if (newProgress >= 60) {
            onLoadedAction()
        }
    }
}
