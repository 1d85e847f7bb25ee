/*
 * Lists the three interstitial sources: Google, AppLovin and a custom one.
 */
package com.sollezo.interstitial

enum class InterstitialType { GOOGLE, APP_LOV_IN, CUSTOM }
