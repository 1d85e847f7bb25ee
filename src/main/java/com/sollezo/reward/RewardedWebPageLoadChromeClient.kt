/*
 * Wraps a no-argument action in a WebChromeClient, so a WebView's page-progress updates can
 * trigger it once loading passes a threshold.
 */
package com.sollezo.reward

import android.webkit.WebChromeClient
import android.webkit.WebView

class RewardedWebPageLoadChromeClient(
    private val onLoadedAction: () -> Unit,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Treats 60% as loaded, so the action can run again on every later progress update.
        if (newProgress < 60) return
        onLoadedAction()
    }
}
