package com.evlelor.layouts

import androidx.recyclerview.widget.RecyclerView
import com.evlelor.layouts.activity.DashboardActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app as its host runs it here: the launcher activity under Robolectric, against the backend
 * stand-in, printing what its screen shows. Run only when named: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Server.fresh()
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.recy_homeBase)
        waitFor("the Home Base levels") { list.adapter != null && list.childCount > 0 }
        val menu = activity.findViewById<BottomNavigationView>(R.id.nav_view).menu
        println("Tabs: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title })
        println("Screen: " + texts(activity.window.decorView).joinToString(" | "))
    }
}
