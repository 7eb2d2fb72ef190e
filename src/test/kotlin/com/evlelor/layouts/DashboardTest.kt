/*
 * Checks the dashboard's four bottom tabs and the fragment each shows, the `DATA` extra that opens
 * My List, and the notification permission request on start. Each level grid is checked to start
 * the community screen with its level id and flag. Builder Base is also left before its answer
 * arrives, and its levels call is made to fail; neither may leave a dialog showing.
 */
package com.evlelor.layouts

import android.Manifest
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.evlelor.layouts.activity.CommunityActivity
import com.evlelor.layouts.activity.DashboardActivity
import com.evlelor.layouts.fragment.BuilderBaseFragment
import com.evlelor.layouts.fragment.HomeBaseFragment
import com.evlelor.layouts.fragment.MyLIst
import com.evlelor.layouts.fragment.Settings
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J1 start, J2 / J3 the level grids, J22 the ad stand-in on the way to the community. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTest() {
    /**
     * A null intent starts the activity with the default launch intent.
     */
    private fun start(intent: Intent? = null) =
        Robolectric.buildActivity(DashboardActivity::class.java, intent).setup().visible().get()

    /**
     * The fragment currently in the dashboard's fragment container.
     */
    private fun shown(activity: DashboardActivity) = activity.supportFragmentManager.findFragmentById(R.id.flFragment)

    @Test
    fun launcherShowsFourTabsAndEachTabItsFragment() {
        val activity = start()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(listOf("Home Base", "My List", "Builder Base", "Settings"),
            (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        waitFor { shown(activity) is HomeBaseFragment }
        // Starting the dashboard asks for the notification permission.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // The map keeps insertion order, so the tour ends back on Home Base, switching away from
        // it first. `navigation_community` shows `BuilderBaseFragment`.
        mapOf(R.id.navigation_list to MyLIst::class.java, R.id.navigation_community to BuilderBaseFragment::class.java,
            R.id.navigation_settings to Settings::class.java, R.id.navigation_layout to HomeBaseFragment::class.java
        ).forEach { (item, fragment) ->
            nav.selectedItemId = item
            waitFor("tab $item") { fragment.isInstance(shown(activity)) }
        }
    }

    @Test
    fun dataOneOpensMyList() {
        // `DATA` set to `1` opens My List and selects its tab, and the tabs still switch
        // afterwards.
        val activity = start(Intent(context, DashboardActivity::class.java).putExtra("DATA", "1"))
        waitFor { shown(activity) is MyLIst }
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(R.id.navigation_list, nav.selectedItemId)
        nav.selectedItemId = R.id.navigation_layout
        waitFor("Home Base") { shown(activity) is HomeBaseFragment }
    }

    /**
     * Waits for the grid's first children, checks the level names in order, then expects tapping
     * the first row to start the community screen with that level's `L_id` and the grid's `Flag`.
     */
    private fun tapFirstLevel(activity: DashboardActivity, list: Int, names: List<String>, flag: String, levelId: String) {
        waitFor("the levels") { activity.findViewById<RecyclerView>(list)?.run { childCount > 0 } == true }
        val recycler = activity.findViewById<RecyclerView>(list)
        assertEquals(names, texts(recycler))
        recycler.getChildAt(0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CommunityActivity::class.java.name, next.component!!.className)
        assertEquals(levelId, next.getStringExtra("L_id"))
        assertEquals(flag, next.getStringExtra("Flag"))
    }

    @Test
    fun homeBaseLevelOpensItsCommunity() {
        // Home Base passes flag `1`; its first level, Town Hall 7, passes `7`.
        tapFirstLevel(start(), R.id.recy_homeBase, listOf("Town Hall 7", "Town Hall 8", "Town Hall 9"), "1", "7")
    }

    @Test
    fun builderBaseLevelOpensItsCommunity() {
        val activity = start()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_community
        // Builder Base passes flag `2`; its first level, Builder Hall 4, passes `104`.
        tapFirstLevel(activity, R.id.recy_bilderBase, listOf("Builder Hall 4", "Builder Hall 5"), "2", "104")
    }

    @Test
    fun builderBaseOutlivesASwitchAwayAndAnErrorAnswer() {
        val activity = start()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // The backend answers nothing while it is held, so Builder Base is left before its answer.
        synchronized(Server.backend) {
            nav.selectedItemId = R.id.navigation_community
            waitFor("Builder Base") { shown(activity) is BuilderBaseFragment }
            nav.selectedItemId = R.id.navigation_settings
            waitFor("Settings") { shown(activity) is Settings }
        }
        settle()
        // With the levels call failing, the grid stays empty and its dialog is closed.
        Server.backend.failing["coc_level_v2.php"] = 500
        nav.selectedItemId = R.id.navigation_community
        waitFor("Builder Base") { shown(activity) is BuilderBaseFragment }
        settle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recy_bilderBase).childCount)
    }
}
