package com.evlelor.layouts.utils

import android.app.ProgressDialog
import android.content.Context
import com.evlelor.layouts.R

/**
 * The progress dialog put up around each network call: show() before the request, dismiss() in
 * its callbacks.
 */
class MyPref(context: Context) {
    private val dialog = ProgressDialog(context)

    fun show() {
        if (dialog.isShowing) return
        dialog.show()
        // Set after show(), like MyLIst does, so only R.layout.progress is seen on a clear window.
        dialog.setContentView(R.layout.progress)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
