/*
 * Shows an ad URL, passed in the "URL" extra, in a WebView, with a SwipeRefreshLayout that also
 * serves as the loading spinner. onCreate wires the views and the refresh listener, then calls
 * WebLoader, which configures the WebView and loads the URL only when AdsUtils reports
 * connectivity. AppBrowser keeps every link navigation inside the same WebView under the same
 * check. A back press notifies WebActivityTracker before finishing, which is how AdsUtils' in-app
 * route learns the user came back.
 */
package com.sollezo.utils

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.sollezo.R
import com.sollezo.lifecycle.WebActivityTracker

class InAdsWebShow : AppCompatActivity() {
    var url: String? = null
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    private fun WebLoader(url: String?) {
        webView!!.webViewClient = AppBrowser()
        webView!!.webChromeClient =
            object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, progress: Int) {
                    // The spinner stays on until progress reaches 100.
                    swipeRefreshLayout!!.isRefreshing = progress != 100
                }
            }
        webView!!.settings.loadsImagesAutomatically = true
        webView!!.settings.javaScriptEnabled = true
        webView!!.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY

        if (AdsUtils().isInternetAvailable(this)) {
            webView!!.loadUrl(url!!)
        } else {
            Toast.makeText(this@InAdsWebShow, "No internet connection", Toast.LENGTH_SHORT).show()
            swipeRefreshLayout!!.isRefreshing = false
        }


    }

    inner class AppBrowser : WebViewClient() {
        /**
         * Returning true on every path cancels the WebView's own navigation, so the page changes
         * only through loadUrl; an offline tap leaves the current page in place.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()

            if (AdsUtils().isInternetAvailable(this@InAdsWebShow)) {
                view.loadUrl(url)
            } else {
                Toast.makeText(this@InAdsWebShow, "No internet connection", Toast.LENGTH_SHORT)
                    .show()
                swipeRefreshLayout!!.isRefreshing = false
            }
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_in_ads_web_show)
        url = intent.getStringExtra("URL")
        swipeRefreshLayout = findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayout)
        webView = findViewById<WebView?>(R.id.webView)
        // Pull-to-refresh reruns WebLoader, which reassigns both clients and reloads the URL from
        // the extra, not the page currently shown.
        swipeRefreshLayout!!.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { WebLoader(url) })
        swipeRefreshLayout!!.isRefreshing = true
        WebLoader(url)
    }

    override fun onBackPressed() {
        // Back exits on the first press without walking the WebView's history, and the tracker is
        // notified before the activity finishes.
        WebActivityTracker.notifyReturn()
        super.onBackPressed()
    }
}
