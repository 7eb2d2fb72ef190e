package com.evlelor.layouts.utils

import android.app.Activity
import java.util.Locale

object ApplicationLocale {
    /**
     * Applies the device's current locale to the activity's resources.
     */
    fun setApplicationLocale(activity: Activity) {
        val resources = activity.resources
        val configuration = resources.configuration
        configuration.setLocale(Locale.getDefault())
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
