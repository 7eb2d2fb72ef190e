/*
 * Drives the My List screens against the local backend under Robolectric: the uploads and
 * favourites tabs of DashboardActivity, adding a base through AddImageTapActivity and
 * AddImgActivity, and the detail, edit and delete screens. Each test seeds the backend with the
 * helpers signUp, upload and like, where the last signUp decides who is logged in. It then opens
 * screens with open and polls them with waitFor until the expected text, count or started activity
 * shows. Backend.failing and holding the backend's monitor with synchronized make calls fail or
 * stay unanswered, to check that screens stay up and their dialogs go. Checks on Server.backend
 * confirm what the app actually stored.
 */
package com.evlelor.layouts

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlelor.layouts.activity.AddImageTapActivity
import com.evlelor.layouts.activity.AddImgActivity
import com.evlelor.layouts.activity.CocLayOutActivity
import com.evlelor.layouts.activity.DashboardActivity
import com.evlelor.layouts.activity.EditActivity
import com.evlelor.layouts.activity.ImgDetailActivity
import com.evlelor.layouts.activity.LoginActivity
import com.evlelor.layouts.activity.RegisterActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J15 my uploads, J16 favourites, J17 add, J18 view, J19 edit and J20 delete a base. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class MyListTest : AppTest() {
    /**
     * Builds the activity named by the intent's explicit component, runs it through create, start
     * and resume with setup, and makes it visible. The intent must carry a component or the !!
     * throws. T is taken from the call site, while Class.forName finds the real class.
     */
    private fun <T : Activity> open(intent: Intent) = Robolectric.buildActivity(intent.component!!.className.let {
        @Suppress("UNCHECKED_CAST") Class.forName(it) as Class<T>
    }, intent).setup().visible().get()

    /**
     * DATA set to "1" is how these tests open the Dashboard straight on My List;
     * myListLeftBeforeItsAnswerLetsItGo opens it without the extra and reaches My List through the
     * bottom bar.
     */
    private fun myList(): DashboardActivity = open(Intent(context, DashboardActivity::class.java).putExtra("DATA", "1"))

    private fun rows(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recy) ?: return emptyList()
        if (!list.isShown) return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txt_fLavel).text.toString() }
    }

    /**
     * Gives null when fewer than index + 1 rows are laid out, which is why the poll in
     * comingBackShowsTheBackendsStateOfTheSelectedTab reads it with ?. while the list reloads.
     */
    private fun row(activity: Activity, index: Int) = activity.findViewById<RecyclerView>(R.id.recy).getChildAt(index)

    /**
     * The empty-list text, or null while nolistdata is hidden, so a poll can compare it directly
     * with the expected message.
     */
    private fun message(activity: Activity) = activity.findViewById<TextView>(R.id.nolistdata).takeIf { it.isShown }?.text?.toString()

    @Test
    fun loggedOutShowsTheLoginPanel() {
        val activity = myList()
        // With nobody logged in, the test expects the lin_mylist panel and no len_tab tabs, and
        // expects its login and register links to start those screens.
        waitFor { activity.findViewById<View>(R.id.lin_mylist)?.isShown == true }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.len_tab).visibility)
        activity.findViewById<View>(R.id.txt_login).performClick()
        waitStarted(activity, LoginActivity::class.java)
        activity.findViewById<View>(R.id.txt_register).performClick()
        waitStarted(activity, RegisterActivity::class.java)
    }

    @Test
    fun myUploadsListsOwnBasesLikesAndOpensDetails() {
        // Bob's base must not appear among Ann's uploads; the second signUp leaves Ann logged in.
        signUp("bob@mail.test")
        upload("Not mine")
        signUp("ann@mail.test")
        val empty = myList()
        // Before Ann uploads anything, the uploads tab shows the add hint instead of rows.
        waitFor("the empty text") { message(empty) == "Click on '+' to Add \n New Base in The Community." }

        upload("Alpha war")
        val bravo = upload("Bravo farm")
        val activity = myList()
        // Newest upload first: Bravo farm was uploaded after Alpha war.
        waitFor("the uploads") { rows(activity) == listOf("Bravo farm", "Alpha war") }
        val count = row(activity, 0).findViewById<TextView>(R.id.txt_flike)
        row(activity, 0).findViewById<View>(R.id.btn_flike).performClick()
        waitFor("the like") { count.text.toString() == "1" }
        assertEquals("Liked", ShadowToast.getTextOfLatestToast())
        // The rows scroll away and back: they are bound again from the list's data.
        val list = activity.findViewById<RecyclerView>(R.id.recy)
        // Setting the same adapter again detaches every row view and binds new ones, so reading 1
        // afterwards shows the like was kept in the item and not only drawn on the old view.
        list.adapter = list.adapter
        waitFor("the rows again") { list.childCount == 2 }
        assertEquals("1", row(activity, 0).findViewById<TextView>(R.id.txt_flike).text.toString())
        row(activity, 0).findViewById<View>(R.id.btn_flike).performClick()
        waitFor("the unlike") { row(activity, 0).findViewById<TextView>(R.id.txt_flike).text.toString() == "0" }
        // An empty set proves the second tap sent an unlike: a repeated like would have left the
        // pair in place.
        assertTrue(Server.backend.likes.isEmpty())

        // Tapping a row in the uploads tab opens ImgDetailActivity with the base's id as Img_Id.
        row(activity, 0).findViewById<View>(R.id.lin).performClick()
        assertEquals(bravo, waitStarted(activity, ImgDetailActivity::class.java).getStringExtra("Img_Id"))
    }

    @Test
    fun favouritesListLikedBasesAndUnlikingRemovesThem() {
        // Ann owns both bases and Bob likes them, so Bob has no uploads but two favourites.
        signUp("ann@mail.test")
        val alpha = upload("Alpha war")
        val bravo = upload("Bravo farm")
        signUp("bob@mail.test")
        like(alpha)
        like(bravo)
        val activity = myList()
        // Waiting for idle and the uploads hint first means the uploads answer can't land after
        // the tab switch.
        waitFor("Bob's empty uploads") { idle() && message(activity) == "Click on '+' to Add \n New Base in The Community." }
        val tabs = activity.findViewById<TabLayout>(R.id.tab_mylist)
        tabs.selectTab(tabs.getTabAt(1))
        // Favourites come in upload order, Alpha before Bravo, unlike the newest-first uploads
        // tab.
        waitFor("the favourites") { rows(activity) == listOf("Alpha war", "Bravo farm") }

        row(activity, 1).findViewById<View>(R.id.lin).performClick()
        // From favourites, a row opens CocLayOutActivity rather than ImgDetailActivity as in the
        // uploads tab.
        assertEquals(bravo, waitStarted(activity, CocLayOutActivity::class.java).getStringExtra("Img_Id"))

        // A 0 makes the backend close the exchange with no answer, so the call fails in the app
        // and its toast starts with Fail. Alpha war stays listed, as the next unlike shows.
        Server.backend.failing["add_like.php"] = 0
        row(activity, 0).findViewById<View>(R.id.btn_flike).performClick()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Fail") }
        Server.backend.failing.clear()
        row(activity, 0).findViewById<View>(R.id.btn_flike).performClick()
        waitFor("the row to go") { rows(activity) == listOf("Bravo farm") }
        row(activity, 0).findViewById<View>(R.id.btn_flike).performClick()
        // Unliking the last favourite replaces the list with the no-favourites text.
        waitFor("the no-favourite text") { message(activity) == "No Result your Favourite List \n Please Add " }
        assertTrue(Server.backend.likes.isEmpty())
    }

    @Test
    fun failedAnswersLeaveMyListStanding() {
        signUp("ann@mail.test")
        upload("Alpha war")
        val activity = myList()
        // idle() makes sure the list's call has finished before the heart is tapped.
        waitFor("the uploads") { idle() && rows(activity) == listOf("Alpha war") }
        // A 500 answer shows a toast starting with FailHTTP 500 and leaves the count at 0.
        Server.backend.failing["add_like.php"] = 500
        row(activity, 0).findViewById<View>(R.id.btn_flike).performClick()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("FailHTTP 500") }
        assertEquals("0", row(activity, 0).findViewById<TextView>(R.id.txt_flike).text.toString())

        // Both lists now fail. Switching to favourites and back, with settle() after each switch,
        // lets every answer arrive; after that, the last dialog shown must have been dismissed.
        Server.backend.failing["favourite_image.php"] = 500
        Server.backend.failing["user_image_list.php"] = 500
        val tabs = activity.findViewById<TabLayout>(R.id.tab_mylist)
        tabs.selectTab(tabs.getTabAt(1))
        settle()
        tabs.selectTab(tabs.getTabAt(0))
        settle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun myListLeftBeforeItsAnswerLetsItGo() {
        signUp("ann@mail.test")
        upload("Alpha war")
        // Opened without DATA, so My List is reached through the bottom bar.
        val activity = open<DashboardActivity>(Intent(context, DashboardActivity::class.java))
        val bar = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // The backend answers nothing while it is held, so each tab of My List is left before its answer.
        synchronized(Server.backend) {
            // Both tabs are tried, 0 for uploads and 1 for favourites. Each is left for
            // navigation_layout while its request is still blocked.
            for (tab in 0..1) {
                bar.selectedItemId = R.id.navigation_list
                waitFor("My List") { activity.findViewById<View>(R.id.tab_mylist) != null }
                activity.findViewById<TabLayout>(R.id.tab_mylist).let { it.selectTab(it.getTabAt(tab)) }
                bar.selectedItemId = R.id.navigation_layout
                waitFor("Home Base") { activity.findViewById<View>(R.id.tab_mylist) == null }
            }
        }
        // Releasing the monitor lets the held requests be answered after My List is gone; the test
        // only needs nothing to throw while they arrive.
        settle()
    }

    /** Opens row [index] in [type] while the Dashboard is stopped, taps the heart there, and goes back. */
    private fun tapHeartAndComeBack(dashboard: ActivityController<DashboardActivity>, index: Int, type: Class<*>, from: String, to: String) {
        row(dashboard.get(), index).findViewById<View>(R.id.lin).performClick()
        val screen = open<Activity>(waitStarted(dashboard.get(), type))
        // Pausing and stopping the Dashboard once the new screen is up mirrors leaving it. The
        // restart().resume() at the end then runs whatever it does on coming back.
        dashboard.pause().stop()
        // The from count is awaited first so the tap acts on the loaded detail.
        waitFor("the count") { text(screen, R.id.lay_like) == from }
        screen.findViewById<View>(R.id.Img).performClick()
        waitFor("the new count") { text(screen, R.id.lay_like) == to }
        dashboard.restart().resume()
    }

    @Test
    fun comingBackShowsTheBackendsStateOfTheSelectedTab() {
        // Ann ends logged in with one upload, Cliff Spiral, and a like on Bob's Harbour Gate.
        signUp("bob@mail.test")
        val harbour = upload("Harbour Gate")
        signUp("ann@mail.test")
        upload("Cliff Spiral")
        like(harbour)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java,
            Intent(context, DashboardActivity::class.java).putExtra("DATA", "1")).setup().visible()
        val activity = dashboard.get()
        waitFor("the uploads") { rows(activity) == listOf("Cliff Spiral") }
        // Liking Cliff Spiral in ImgDetailActivity takes its count from 0 to 1, and its row must
        // show 1 after the return.
        tapHeartAndComeBack(dashboard, 0, ImgDetailActivity::class.java, "0", "1")
        waitFor("the new count") { idle() && row(activity, 0)?.findViewById<TextView>(R.id.txt_flike)?.text.toString() == "1" }

        val tabs = activity.findViewById<TabLayout>(R.id.tab_mylist)
        tabs.selectTab(tabs.getTabAt(1))
        // Cliff Spiral is now liked too, so favourites hold both, with Harbour Gate first.
        waitFor("the favourites") { rows(activity) == listOf("Harbour Gate", "Cliff Spiral") }
        // Unliking Cliff Spiral (row 1) in CocLayOutActivity must remove it from favourites on
        // return.
        tapHeartAndComeBack(dashboard, 1, CocLayOutActivity::class.java, "1", "0")
        waitFor("the row to go") { idle() && rows(activity) == listOf("Harbour Gate") }

        val bar = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // Leaving My List for Home Base and coming back must start again on tab 0, with Cliff
        // Spiral's count back at 0 from the backend.
        bar.selectedItemId = R.id.navigation_layout
        waitFor("Home Base") { activity.findViewById<View>(R.id.tab_mylist) == null }
        bar.selectedItemId = R.id.navigation_list
        waitFor("My List again") { activity.findViewById<View>(R.id.tab_mylist)?.isShown == true }
        settle()
        assertEquals(0, activity.findViewById<TabLayout>(R.id.tab_mylist).selectedTabPosition)
        assertEquals(listOf("Cliff Spiral"), rows(activity))
        assertEquals("0", row(activity, 0).findViewById<TextView>(R.id.txt_flike).text.toString())
    }

    /** Picks [item] as a user would once the list has settled: a reload may rebuild it meanwhile. */
    private fun select(activity: Activity, spinner: Int, item: String) {
        val view = activity.findViewById<Spinner>(spinner)
        var held = 0
        waitFor("$item to stay selected") {
            // Items are matched to item with equals; if the item never appears, waitFor times out
            // after ten seconds.
            val index = (0 until view.adapter.count).firstOrNull { view.adapter.getItem(it) == item }
            if (index != null && view.selectedItemPosition != index) view.setSelection(index)
            // held counts polls in a row with item selected, and drops to 0 if a reload changed
            // the selection. More than 30 polls, each with at least 10 ms of looper time and 10 ms
            // of sleep, means the selection held for about 0.6 s.
            held = if (view.selectedItem == item) held + 1 else 0
            held > 30
        }
    }

    @Test
    fun addABaseChecksTheFormAndUploadsIt() {
        signUp("ann@mail.test")
        val list = myList()
        waitFor { list.findViewById<View>(R.id.iconAdd)?.isShown == true }
        list.findViewById<View>(R.id.iconAdd).performClick()
        // Adding goes through the help screen AddImageTapActivity, whose btn_add leads to the
        // form.
        val help = open<AddImageTapActivity>(waitStarted(list, AddImageTapActivity::class.java))
        help.findViewById<View>(R.id.btn_add).performClick()
        val activity = open<AddImgActivity>(waitStarted(help, AddImgActivity::class.java))

        // The form checks one thing per tap, in order: image, then title, then description. Title
        // and description errors show through EditText.error.
        activity.findViewById<View>(R.id.btn_add).performClick()
        assertEquals("Place Choose Image", ShadowToast.getTextOfLatestToast())
        pickImage(activity, R.id.addImg, "new.png")
        activity.findViewById<View>(R.id.btn_add).performClick()
        assertEquals(" Title Is Required", activity.findViewById<EditText>(R.id.edt_add_tital).error)
        activity.findViewById<EditText>(R.id.edt_add_tital).setText("Echo builder")
        activity.findViewById<View>(R.id.btn_add).performClick()
        assertEquals("DescRiption Is Required", activity.findViewById<EditText>(R.id.edt_add_dis).error)
        activity.findViewById<EditText>(R.id.edt_add_dis).setText("Two walls")
        activity.findViewById<EditText>(R.id.edt_edit_url).setText("https://bases.test/echo")
        select(activity, R.id.spi_add_type, "Trophy")
        select(activity, R.id.spi_base, "Builder Base")
        select(activity, R.id.spi_add_lavel, "Builder Hall 5")
        activity.findViewById<View>(R.id.btn_add).performClick()

        // After saving, the form starts the Dashboard with DATA 1, that is, on My List.
        val dashboard = waitStarted(activity, DashboardActivity::class.java)
        assertEquals("1", dashboard.getStringExtra("DATA"))
        // The chosen Trophy, Builder Base and Builder Hall 5 arrive as typeId 3 and levelId 105,
        // with the url kept as typed.
        val base = Server.backend.bases.single()
        assertEquals(listOf("Echo builder", "Two walls", "105", "3", "https://bases.test/echo"),
            listOf(base.name, base.discription, base.levelId, base.typeId, base.urlPath))
        val listed = open<DashboardActivity>(dashboard)
        waitFor("the new base in My List") { rows(listed) == listOf("Echo builder") }
        assertEquals(listOf("Echo builder"), api.doCommunityList("0", "", "latest", "105", "", "", "", "2").execute().body()!!.community.map { it.name })
    }

    @Test
    fun addFormOutlivesFailedAnswersForItsLists() {
        signUp("ann@mail.test")
        // With types and levels failing, the form must stay open. settle() after selecting base
        // entry 1 lets any call that causes fail too, and both spinners stay empty.
        Server.backend.failing["coc_types.php"] = 500
        Server.backend.failing["coc_level_v2.php"] = 500
        val activity = open<AddImgActivity>(Intent(context, AddImgActivity::class.java))
        settle()
        activity.findViewById<Spinner>(R.id.spi_base).setSelection(1)
        settle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("FailHTTP 500"))
        assertEquals(0, activity.findViewById<Spinner>(R.id.spi_add_lavel).count)
        assertEquals(0, activity.findViewById<Spinner>(R.id.spi_add_type).count)
    }

    private fun detail(id: String): ImgDetailActivity {
        val activity = open<ImgDetailActivity>(Intent(context, ImgDetailActivity::class.java).putExtra("Img_Id", id))
        // The type and level label fills only once the detail answer is in, so it marks the screen
        // as loaded.
        waitFor("the type level label") { text(activity, R.id.txt_d_lavel).isNotEmpty() }
        return activity
    }

    @Test
    fun ownBaseShowsDetailsLikesSharesAndOpensEdit() {
        signUp("ann@mail.test")
        // Level 104 with type 2 should read Farming Builder Hall 4, and an empty description hides
        // txt_d_dis.
        val id = upload("Foxtrot", level = "104", type = "2", description = "")
        val activity = detail(id)
        assertEquals("Foxtrot", text(activity, R.id.txt_d_name))
        assertEquals("Farming Builder Hall 4", text(activity, R.id.txt_d_lavel))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.txt_d_dis).visibility)
        assertEquals("0", text(activity, R.id.lay_like))
        // The heart toggles from 0 to 1 and back to 0, which leaves the backend's likes empty
        // again.
        activity.findViewById<View>(R.id.Img).performClick()
        waitFor("the like") { text(activity, R.id.lay_like) == "1" }
        activity.findViewById<View>(R.id.Img).performClick()
        waitFor("the unlike") { text(activity, R.id.lay_like) == "0" }
        assertTrue(Server.backend.likes.isEmpty())

        // user_base starts a view of url_path; ImgShare starts a chooser whose wrapped intent
        // carries the url as EXTRA_TEXT.
        activity.findViewById<View>(R.id.user_base).performClick()
        assertEquals("https://bases.test/Foxtrot", shadowOf(activity).nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.ImgShare).performClick()
        assertEquals("https://bases.test/Foxtrot", shadowOf(activity).nextStartedActivity
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        activity.findViewById<View>(R.id.txt_l_edit).performClick()
        val edit = waitStarted(activity, EditActivity::class.java)
        // Edit receives its ids as strings: Type_ID 2 and Level_ID 104 from the base, and Flag 2
        // for this builder level, whereas the level 9 Golf base below is edited with Flag 1.
        assertEquals(listOf(id, "2", "104", "2"), listOf("Img_Id", "Type_ID", "Level_ID", "Flag").map { edit.getStringExtra(it) })
    }

    private fun edit(id: String, type: String, level: String, flag: String): EditActivity {
        val activity = open<EditActivity>(Intent(context, EditActivity::class.java).putExtra("Img_Id", id)
            .putExtra("Type_ID", type).putExtra("Level_ID", level).putExtra("Flag", flag))
        // The title fills only from the image detail answer, so a non-empty title means the form
        // has loaded.
        waitFor("the form") { text(activity, R.id.edt_edit_tital).isNotEmpty() }
        return activity
    }

    private fun selected(activity: Activity, spinner: Int) = activity.findViewById<Spinner>(spinner).selectedItem

    @Test
    fun editFillsTheFormAndStoresTheChanges() {
        signUp("ann@mail.test")
        val id = upload("Golf", level = "9", type = "3")
        // Kept to check that saving replaces the stored image file even when no new image is
        // picked.
        val before = Server.backend.bases.single().image
        val activity = edit(id, "3", "9", "1")
        assertEquals(listOf("Golf", "Golf notes", "https://bases.test/Golf"),
            listOf(R.id.edt_edit_tital, R.id.edt_edt_dis, R.id.edt_edit_url).map { text(activity, it) })
        // Level 9 and type 3 should preset the spinners to Town Hall 9, Home Base and Trophy.
        waitFor("the spinners") { selected(activity, R.id.spiner_lavel) == "Town Hall 9" }
        assertEquals("Home Base", selected(activity, R.id.edt_base))
        assertEquals("Trophy", selected(activity, R.id.spiner_type))

        activity.findViewById<EditText>(R.id.edt_edit_tital).setText("Golf two")
        select(activity, R.id.spiner_type, "War")
        select(activity, R.id.spiner_lavel, "Town Hall 7")
        // The tap is repeated until a screen starts. As the wait's label says, saving needs the
        // current image cached first, and the backend refuses a save without an image file.
        waitFor("the current image in the cache") {
            activity.findViewById<View>(R.id.btn_edit).performClick()
            shadowOf(activity).nextStartedActivity != null
        }
        val base = Server.backend.bases.single()
        // War and Town Hall 7 are stored as type 1 and level 7. Resending the current image still
        // gives a new stored file.
        assertEquals(listOf("Golf two", "1", "7"), listOf(base.name, base.typeId, base.levelId))
        assertTrue(base.image != before)

        // A second edit with a newly picked image must end on My List showing the renamed base.
        val again = edit(id, "1", "7", "1")
        pickImage(again, R.id.img_edt, "other.png")
        again.findViewById<View>(R.id.btn_edit).performClick()
        val dashboard = waitStarted(again, DashboardActivity::class.java)
        val listed = open<DashboardActivity>(dashboard)
        waitFor("the edited base in My List") { rows(listed) == listOf("Golf two") }
    }

    @Test
    fun editOutlivesFailedAnswersAGoneBaseAndLeavingEarly() {
        signUp("ann@mail.test")
        val id = upload("India")
        // A failing image_detail must end in a toast, not a crash.
        Server.backend.failing["image_detail.php"] = 500
        val form = { image: String -> Intent(context, EditActivity::class.java).putExtra("Img_Id", image)
            .putExtra("Type_ID", "1").putExtra("Level_ID", "8").putExtra("Flag", "1") }
        open<EditActivity>(form(id))
        waitFor("the failure") { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("FailHTTP 500") }
        Server.backend.failing.clear()
        // An id with no base on the backend (999) leaves the form empty.
        val gone = open<EditActivity>(form("999"))
        settle()
        assertEquals("", text(gone, R.id.edt_edit_tital))
        // Holding the backend's monitor keeps the detail answer back until this EditActivity is
        // destroyed, so the answer arrives late.
        synchronized(Server.backend) {
            Robolectric.buildActivity(EditActivity::class.java, form(id)).setup().pause().stop().destroy()
        }
        settle()

        val activity = edit(id, "1", "8", "1")
        waitFor("the spinners") { selected(activity, R.id.spiner_lavel) == "Town Hall 8" }
        pickImage(activity, R.id.img_edt, "other.png")
        // With edit_image failing, saving must dismiss its dialog, start no screen and leave the
        // stored name as India.
        Server.backend.failing["edit_image.php"] = 500
        activity.findViewById<View>(R.id.btn_edit).performClick()
        settle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("India", Server.backend.bases.single().name)
    }

    @Test
    fun deleteAsksFirstAndRemovesTheBase() {
        signUp("ann@mail.test")
        val id = upload("Hotel")
        val activity = edit(id, "1", "8", "1")
        // Delete asks first: the negative button keeps the base and starts nothing.
        activity.findViewById<View>(R.id.img_delet).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling the main looper runs anything the negative button posted before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, Server.backend.bases.size)
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.findViewById<View>(R.id.img_delet).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val dashboard = waitStarted(activity, DashboardActivity::class.java)
        assertTrue(Server.backend.bases.isEmpty())
        val listed = open<DashboardActivity>(dashboard)
        waitFor("the empty text") { message(listed) == "Click on '+' to Add \n New Base in The Community." }
    }
}
