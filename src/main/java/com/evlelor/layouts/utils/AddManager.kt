package com.evlelor.layouts.utils

import android.app.Activity

/**
 * Stand-in for the interstitial ad service, which is not rebuilt here: there is no ad network, so
 * no ad is ever loaded and showing one goes straight on to the screen that waits for it.
 */
object AddManager {

    fun loadInterstitialAdds(activity: Activity, onLoaded: () -> Unit, onFailed: () -> Unit) {
        onFailed()
    }

    fun showInterstitialAdds(
        activity: Activity,
        onDismissed: () -> Unit,
        onShowed: () -> Unit,
        onNotLoaded: () -> Unit
    ) {
        onNotLoaded()
    }
}
