/*
 * Shows a help page in a web view, then lets the user either go on to AddImgActivity, which
 * replaces this screen, or close the screen with the back image. The status bar colour and the app
 * locale are set before the layout is inflated.
 */
package com.evlelor.layouts.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.evlelor.layouts.R
import com.evlelor.layouts.utils.ApplicationLocale

class AddImageTapActivity : AppCompatActivity() {
    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        val activity = this@AddImageTapActivity
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimary)
        }
        ApplicationLocale.setApplicationLocale(activity)

        setContentView(R.layout.activity_add_image_tap)

        val webViewHelp = findViewById<WebView>(R.id.webView)
        webViewHelp.loadUrl("https://appmaker.example/clients/coc-builder/help.html")


        findViewById<Button>(R.id.btn_add).setOnClickListener {
            startActivity(Intent(this@AddImageTapActivity, AddImgActivity::class.java))
            // Calling finish() after startActivity removes this screen from the back stack, so
            // pressing back in AddImgActivity does not return here.
            finish()
        }

        findViewById<ImageView>(R.id.addBack).setOnClickListener {
            finish()
        }
    }
}
