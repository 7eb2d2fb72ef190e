/*
 * Hosts the app's four main tabs. A bottom navigation bar swaps one of four fragment instances
 * into flFragment; each is created once in onCreate and reused on every selection. A DATA extra of
 * "1" opens the list tab at launch, otherwise the home fragment is shown. On Android 13 and later
 * the activity also asks for the notification permission, and the result is only logged.
 */
package com.evlelor.layouts.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.evlelor.layouts.R
import com.evlelor.layouts.fragment.BuilderBaseFragment
import com.evlelor.layouts.fragment.HomeBaseFragment
import com.evlelor.layouts.fragment.MyLIst
import com.evlelor.layouts.fragment.Settings
import com.evlelor.layouts.utils.ApplicationLocale
import com.google.android.material.bottomnavigation.BottomNavigationView

class DashboardActivity() : AppCompatActivity() {
    /**
     * Registered as a field initialiser so the launcher exists before the activity is started,
     * because the Activity Result API requires registration before that point.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                Log.d("NotificationPermission::", "Accepted")
            } else {
                Log.d("NotificationPermission::","Denied")
            }
        }

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        val activity = this@DashboardActivity
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deshbord)
        ApplicationLocale.setApplicationLocale(activity)
        val layoutFrag = HomeBaseFragment()
        val builderFrag = BuilderBaseFragment()
        val listFrag = MyLIst()
        val setFrag = Settings()
        setCurrentFragment(layoutFrag)

        findViewById<BottomNavigationView>(R.id.nav_view).setOnItemSelectedListener {
            when (it.itemId) {
                R.id.navigation_layout -> setCurrentFragment(layoutFrag)
                R.id.navigation_list -> setCurrentFragment(listFrag)
                R.id.navigation_community -> setCurrentFragment(builderFrag)
                R.id.navigation_settings -> setCurrentFragment(setFrag)
            }
            // Returning true lets the bar mark the tapped item as selected; an id that the when
            // does not match still counts as handled.
            true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(activity,R.color.colorPrimary)
        }
        // A missing extra becomes the string "null" through toString(), so it falls into the else
        // case below.
        val i = (intent.getStringExtra("DATA") as String?).toString()

        // Selecting the list item makes the bottom bar show it and runs the listener, which opens
        // the list tab.
        if (i == "1") findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_list else setCurrentFragment(layoutFrag)

        askNotificationPermission()
    }

    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // When the permission is already granted, only a log entry is written. Otherwise the
            // system dialog is launched and its answer goes to requestPermissionLauncher.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                Log.d("NotificationPermission::", "Accepted")
            } else {
                Log.d("NotificationPermission::", "Asking")
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Each call commits a new transaction that replaces whatever sits in flFragment. The
     * transaction is returned, but no caller uses it.
     */
    private fun setCurrentFragment(fragment: Fragment): FragmentTransaction =
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.flFragment, fragment)
            commit()
        }
}
