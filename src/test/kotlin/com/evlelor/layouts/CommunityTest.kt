/*
 * Drives the community list, the shared base detail screen and the town hall grid fragment against
 * data that `setUp` puts on the test backend. The tall screen qualifier matters because
 * `RecyclerView` only creates children for rows on screen, and `rows` reads those children. At
 * this height every row has a child, so the list can be compared whole. Failures are injected per
 * endpoint through `Server.backend.failing` to check that progress dialogs close and screens stay
 * up.
 */
package com.evlelor.layouts

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlelor.layouts.activity.CocLayOutActivity
import com.evlelor.layouts.activity.CommunityActivity
import com.evlelor.layouts.activity.LoginActivity
import com.evlelor.layouts.fragment.Layout
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J4 community list, J5 search, J6 likes in a row, J7 a shared base, J21 the town hall grid. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class CommunityTest : AppTest() {
    /**
     * Base ids returned by `upload`, used to pick rows and to build detail intents.
     */
    private lateinit var alpha: String
    private lateinit var bravo: String

    /** Ann shares four bases; Bob likes Alpha and is the one logged in. */
    @Before
    fun setUp() {
        // Order matters. The first user owns all four bases, and the second user, signed up last,
        // stays logged in. The like gives Alpha one like. Delta is at level 9, so it is absent
        // from the default level 8 list.
        signUp("ann@mail.test")
        alpha = upload("Alpha war", type = "1")
        bravo = upload("Bravo farm", type = "2", description = "")
        upload("Charlie war", type = "1", description = "night raid")
        upload("Delta nine", level = "9")
        signUp("bob@mail.test")
        like(alpha)
    }

    /**
     * Flag `1` is the town hall flag that the Home Base grid passes, as `DashboardTest` shows.
     */
    private fun open(level: String = "8") = Robolectric.buildActivity(CommunityActivity::class.java,
        Intent(context, CommunityActivity::class.java).putExtra("L_id", level).putExtra("Flag", "1")).setup().visible().get()

    /**
     * Titles of the laid-out rows in screen order.
     */
    private fun rows(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recy_CommunityList)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txt_fLavel).text.toString() }
    }

    /**
     * Only compares rows once the main looper is idle, so a half-bound list is not taken as the
     * answer.
     */
    private fun waitRows(activity: Activity, vararg names: String) =
        waitFor("rows ${names.toList()}") { idle() && rows(activity) == names.toList() }

    private fun items(spinner: Spinner) = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }

    @Test
    fun listsTheLevelByTabTypeAndLevel() {
        val activity = open()
        // The first tab shows newest first: the uploads were Alpha, Bravo, Charlie, so the list
        // reads Charlie, Bravo, Alpha.
        waitRows(activity, "Charlie war", "Bravo farm", "Alpha war")
        val type = activity.findViewById<Spinner>(R.id.spi_ctype)
        val level = activity.findViewById<Spinner>(R.id.spi_clevel)
        waitFor("the levels") { level.adapter != null }
        assertEquals(listOf("All", "War", "Farming", "Trophy"), items(type))
        assertEquals(listOf("Town Hall 7", "Town Hall 8", "Town Hall 9"), items(level))
        // The level spinner starts on `Town Hall 8`, matching the `8` passed as `L_id`.
        assertEquals(1, level.selectedItemPosition)

        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        tabs.selectTab(tabs.getTabAt(1))
        // The second tab puts Alpha, with one like, first. Charlie and Bravo have none and keep
        // newest first between them.
        waitRows(activity, "Alpha war", "Charlie war", "Bravo farm")
        type.setSelection(2)
        // Position 2 is `Farming`, and only Bravo was uploaded with type 2.
        waitRows(activity, "Bravo farm")
        type.setSelection(0)
        waitRows(activity, "Alpha war", "Charlie war", "Bravo farm")
        // "All" stays in force when the tab changes again
        tabs.selectTab(tabs.getTabAt(0))
        waitRows(activity, "Charlie war", "Bravo farm", "Alpha war")

        level.setSelection(2)
        // Position 2 is `Town Hall 9`, where only Delta lies. Position 0, Town Hall 7, has no
        // bases at all.
        waitRows(activity, "Delta nine")
        level.setSelection(0)
        waitFor("the no-data view") { activity.findViewById<View>(R.id.nodata).isShown }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recy_CommunityList).visibility)
    }

    @Test
    fun searchListsOnlyMatches() {
        val activity = open()
        waitRows(activity, "Charlie war", "Bravo farm", "Alpha war")
        activity.findViewById<View>(R.id.txt_serCom).performClick()
        // Opening search hides the tab row.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.len_tab).visibility)
        val search = activity.findViewById<SearchView>(R.id.search_com)
        search.isIconified = false
        search.setQuery("WAR", false)
        // Matching ignores case and covers descriptions too: `WAR` matches two titles, and `RAID`
        // finds Charlie only through `night raid`. Bravo's empty description matches nothing.
        waitRows(activity, "Charlie war", "Alpha war")
        search.setQuery("RAID", false)
        waitRows(activity, "Charlie war")
        search.setQuery("", false)
        // An empty query brings back the whole list.
        waitRows(activity, "Charlie war", "Bravo farm", "Alpha war")
        search.findViewById<View>(androidx.appcompat.R.id.search_close_btn).performClick()
        // Closing the search shows the tabs again.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.len_tab).visibility)
    }

    @Test
    fun likeInARowCountsUpAndBack() {
        val activity = open()
        waitRows(activity, "Charlie war", "Bravo farm", "Alpha war")
        // Child 2 is Alpha, the oldest row, and its one like is the second user's.
        val row = activity.findViewById<RecyclerView>(R.id.recy_CommunityList).getChildAt(2)
        val count = row.findViewById<TextView>(R.id.txt_flike)
        assertEquals("1", count.text.toString())
        row.findViewById<View>(R.id.btn_flike).performClick()
        // The button toggles. The second user already liked Alpha, so the first click unlikes and
        // removes the backend's only like.
        waitFor("the unlike") { count.text.toString() == "0" }
        assertEquals(0, Server.backend.likes.size)
        row.findViewById<View>(R.id.btn_flike).performClick()
        waitFor("the like") { count.text.toString() == "1" }
        assertEquals(1, Server.backend.likes.size)

        // Here a code of 0 also makes the call fail, and the screen shows a toast starting with
        // `Fail`.
        Server.backend.failing["add_like.php"] = 0
        row.findViewById<View>(R.id.btn_flike).performClick()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Fail") }
        // A failed like leaves the shown count unchanged.
        assertEquals("1", count.text.toString())
    }

    @Test
    fun loggedOutLikeAsksToLogIn() {
        logOut()
        val activity = open()
        waitRows(activity, "Charlie war", "Bravo farm", "Alpha war")
        activity.findViewById<RecyclerView>(R.id.recy_CommunityList).getChildAt(0).findViewById<View>(R.id.btn_flike).performClick()
        // A logged-out like opens a dialog whose button leads to login; the existing like stays.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.messageButton).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(1, Server.backend.likes.size)
    }

    private fun openBase(id: String): CocLayOutActivity {
        val list = open()
        waitRows(list, "Charlie war", "Bravo farm", "Alpha war")
        // Only valid for these two ids: Alpha is the third row, and Bravo the second.
        val index = listOf(alpha, bravo).indexOf(id).let { if (it == 0) 2 else 1 }
        list.findViewById<RecyclerView>(R.id.recy_CommunityList).getChildAt(index).findViewById<View>(R.id.lin).performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(id, intent.getStringExtra("Img_Id"))
        val activity = Robolectric.buildActivity(CocLayOutActivity::class.java, intent).setup().visible().get()
        // The details arrive asynchronously, so the screen is only returned once the type and
        // level label is filled.
        waitFor("the type level label") { activity.findViewById<TextView>(R.id.txt_d_lavel).text.isNotEmpty() }
        return activity
    }

    @Test
    fun sharedBaseShowsItsDetailsLikesReportsAndShares() {
        val activity = openBase(alpha)
        assertEquals("Alpha war", text(activity, R.id.lay_name))
        assertEquals("Alpha war notes", text(activity, R.id.txt_lay_dis))
        // The label joins the type name and the level name. The date is shown as two digits, two
        // digits, four digits.
        assertEquals("War Town Hall 8", text(activity, R.id.txt_d_lavel))
        assertTrue(text(activity, R.id.lay_date).matches(Regex("\\d\\d-\\d\\d-\\d{4}")))
        assertEquals("1", text(activity, R.id.lay_like))
        assertEquals("0", text(activity, R.id.lay_con))

        activity.findViewById<ImageView>(R.id.Img).performClick()
        waitFor("the unlike") { text(activity, R.id.lay_like) == "0" }
        activity.findViewById<ImageView>(R.id.Img).performClick()
        waitFor("the like") { text(activity, R.id.lay_like) == "1" }
        assertEquals(1, Server.backend.likes.size)

        activity.findViewById<View>(R.id.txt_report).performClick()
        waitFor("the report answer") { ShadowToast.getTextOfLatestToast() == "Thank you, the base has been reported" }
        assertEquals(1, Server.backend.reports.size)
        Server.backend.failing["add_like.php"] = 0
        Server.backend.failing["report_image.php"] = 0
        for (view in listOf(R.id.Img, R.id.txt_report)) {
            // Reset so each pass waits for its own failure toast, not the one left by the previous
            // pass.
            ShadowToast.reset()
            activity.findViewById<View>(view).performClick()
            waitFor("the failure") { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Fail") }
        }
        // With the like call failing, the count stays at 1.
        assertEquals("1", text(activity, R.id.lay_like))
        Server.backend.failing.clear()

        activity.findViewById<View>(R.id.user_base).performClick()
        assertEquals("https://bases.test/Alpha war", shadowOf(activity).nextStartedActivity.dataString)
        // Sharing sends the same base link that the `user_base` view opens.
        activity.findViewById<View>(R.id.lShare).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://bases.test/Alpha war",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun emptyDescriptionIsHiddenAndLoggedOutReportAsksToLogIn() {
        val activity = openBase(bravo)
        // An empty description hides its view.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.txt_lay_dis).visibility)
        assertEquals("Farming Town Hall 8", text(activity, R.id.txt_d_lavel))
        logOut()
        // Built straight from an intent holding only `Img_Id`, after logging out.
        val loggedOut = Robolectric.buildActivity(CocLayOutActivity::class.java,
            Intent(context, CocLayOutActivity::class.java).putExtra("Img_Id", bravo)).setup().visible().get()
        waitFor { text(loggedOut, R.id.lay_name) == "Bravo farm" }
        loggedOut.findViewById<View>(R.id.txt_report).performClick()
        // A logged-out report shows a dialog and sends nothing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(0, Server.backend.reports.size)
    }

    @Test
    fun townHallGridShowsTheImagesOfCategoryTwo() {
        // A bare `FragmentActivity` hosts the grid fragment on its own.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, Layout()).commitNow()
        // Three images and two columns.
        waitFor("the town hall images") { activity.findViewById<RecyclerView>(R.id.recy_layout).childCount == 3 }
        assertEquals(2, (activity.findViewById<RecyclerView>(R.id.recy_layout).layoutManager as GridLayoutManager).spanCount)

        // A grid left before the backend answers lets the answer go.
        val left = Layout()
        // While this thread holds the backend, its answer is held back. The fragment is added and
        // removed before any answer. `settle` then lets the late answer arrive, and the test
        // passes if nothing throws.
        synchronized(Server.backend) {
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, left).commitNow()
            activity.supportFragmentManager.beginTransaction().remove(left).commitNow()
        }
        settle()
    }

    @Test
    fun failedAnswersCloseTheDialogAndLeaveTheScreensStanding() {
        // Only one endpoint fails per pass, since the map is cleared first. Whichever call fails,
        // the progress dialog must end up closed.
        for (call in listOf("coc_types.php", "coc_level_v2.php", "community_list.php")) {
            Server.backend.failing.clear()
            Server.backend.failing[call] = 500
            open()
            settle()
            assertFalse(call, ShadowDialog.getLatestDialog().isShowing)
        }
        // The community list still fails, now for a search.
        open().findViewById<SearchView>(R.id.search_com).setQuery("war", false)
        settle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // With the detail call failing, the dialog closes and the name stays empty.
        Server.backend.failing["image_detail.php"] = 0
        val base = Robolectric.buildActivity(CocLayOutActivity::class.java,
            Intent(context, CocLayOutActivity::class.java).putExtra("Img_Id", alpha)).setup().visible().get()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Fail") }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("", text(base, R.id.lay_name))
    }
}
