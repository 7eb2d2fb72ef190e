/*
 * Drives the account screens (register, log in, forgot password, change password, edit profile)
 * and the Settings tab through Robolectric against the test backend `Server.backend`. Each test
 * types into fields and clicks. It then checks one of three things: field errors or toasts, the
 * intent a screen starts, or what the backend and the `USER_DATA` preferences hold afterwards.
 * Answers come back asynchronously, so results are awaited with `waitFor`, `waitToast` and
 * `waitStarted` rather than read right after a click. Started screens are not launched by
 * Robolectric. A test that goes on into one builds it itself from the recorded intent.
 */
package com.evlelor.layouts

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evlelor.layouts.activity.ChangePasswordActivity
import com.evlelor.layouts.activity.DashboardActivity
import com.evlelor.layouts.activity.EditProfileActivity
import com.evlelor.layouts.activity.ForgotPasswordActivity
import com.evlelor.layouts.activity.LoginActivity
import com.evlelor.layouts.activity.RegisterActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import org.robolectric.shadows.ShadowToast

/** J8 register, J9 log in, J10 forgot password, J11 change password, J12 edit profile, J13 / J14 Settings. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * Read afresh on each use from the `USER_DATA` preferences in private mode, where the app
     * keeps `ID`, `UUID`, `UserName` and `UserImage`; an empty or missing key reads as null here.
     */
    private val prefs get() = context.getSharedPreferences("USER_DATA", 0)

    /**
     * `setup()` runs create, start and resume, and `visible()` attaches the window, so clicks
     * reach the views and `isShown` can be true.
     */
    private fun <T : Activity> open(type: Class<T>) = Robolectric.buildActivity(type).setup().visible().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Null when the field carries no error, otherwise the error text as a plain string for
     * `assertEquals`.
     */
    private fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()

    /**
     * Takes the next recorded started intent off the queue, or null if none, so each call consumes
     * one intent and calls must follow clicks one for one.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    /**
     * The toast comes from a network callback, so the latest toast is polled until it matches
     * rather than checked at once.
     */
    private fun waitToast(text: String) = waitFor("the toast $text") { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Calls the API directly and synchronously, bypassing the screens, to check what the backend
     * now accepts. The `!!` fails the test on an empty body.
     */
    private fun logIn(email: String, password: String) =
        api.doLogin(SpannableStringBuilder(email), SpannableStringBuilder(password)).execute().body()!!

    @Test
    fun registerChecksEachFieldInOrderThenCreatesTheAccount() {
        val activity = open(RegisterActivity::class.java)
        activity.click(R.id.btn_r_submit)
        assertEquals("Email Address is Required", activity.error(R.id.edt_r_uname))
        activity.type(R.id.edt_r_uname, "new@mail.test")
        activity.click(R.id.btn_r_submit)
        assertEquals("Please Enter Password", activity.error(R.id.edt_r_pwd))
        activity.type(R.id.edt_r_pwd, "1234567")
        activity.click(R.id.btn_r_submit)
        assertEquals(" More Then 8 Chars", activity.error(R.id.edt_r_pwd))
        activity.type(R.id.edt_r_pwd, "12345678")
        activity.click(R.id.btn_r_submit)
        assertEquals("Please Enter Confirm Password", activity.error(R.id.edt_r_conname))
        activity.type(R.id.edt_r_conname, "12345679")
        activity.click(R.id.btn_r_submit)
        assertEquals("Same As Above", activity.error(R.id.edt_r_conname))
        // No request reaches the backend while any field fails.
        assertTrue(Server.backend.users.isEmpty())

        activity.type(R.id.edt_r_conname, "12345678")
        activity.click(R.id.btn_r_submit)
        waitStarted(activity, DashboardActivity::class.java)
        // After a successful register the stored `ID` is the new user's id and `UUID` is that
        // user's one and only session.
        assertEquals(Server.backend.users.single().id.toString(), prefs.getString("ID", null))
        assertEquals(Server.backend.users.single().sessions.single(), prefs.getString("UUID", null))
    }

    @Test
    fun registerRefusesAnEmailAlreadyThere() {
        // The email exists on the backend but nobody is stored on the device.
        signUp("new@mail.test")
        logOut()
        val activity = open(RegisterActivity::class.java)
        activity.type(R.id.edt_r_uname, "new@mail.test")
        activity.type(R.id.edt_r_pwd, "12345678")
        activity.type(R.id.edt_r_conname, "12345678")
        activity.click(R.id.btn_r_submit)
        waitToast("This email is already registered")
        // A refused register stores nothing and opens no screen.
        assertNull(prefs.getString("ID", null))
        assertNull(started(activity))
    }

    @Test
    fun loginChecksFieldsRefusesAWrongPasswordAndOpensMyList() {
        signUp("ann@mail.test", "password1")
        logOut()
        val activity = open(LoginActivity::class.java)
        activity.click(R.id.btn_submit)
        assertEquals("Please Enter Username", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.edt_uname, "ann@mail.test")
        activity.click(R.id.btn_submit)
        assertEquals("Please Enter Password", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.edt_pwd, "passwor")
        activity.click(R.id.btn_submit)
        assertEquals("Password Must Be More Then 8 Chars", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.edt_pwd, "password2")
        activity.click(R.id.btn_submit)
        // A wrong password reaches the backend and is refused there, leaving the preferences
        // empty.
        waitToast("Invalid email or password")
        assertNull(prefs.getString("ID", null))

        activity.type(R.id.edt_pwd, "password1")
        activity.click(R.id.btn_submit)
        // The dashboard is opened with `DATA` set to `1`, which selects the My List tab, as
        // `DashboardTest` checks.
        assertEquals("1", waitStarted(activity, DashboardActivity::class.java).getStringExtra("DATA"))
        assertEquals(Server.backend.users.single().id.toString(), prefs.getString("ID", null))
        // Checked with `in` because `signUp` already opened one session and this login adds
        // another.
        assertTrue(prefs.getString("UUID", null) in Server.backend.users.single().sessions)
    }

    @Test
    fun loginWithAStoredUserGoesOnToTheDashboard() {
        // No `logOut` here, so the stored user makes the login screen skip its form, forward to
        // the dashboard and finish itself.
        signUp("ann@mail.test")
        val activity = open(LoginActivity::class.java)
        waitStarted(activity, DashboardActivity::class.java)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginLinksOpenForgotPasswordAndRegister() {
        val activity = open(LoginActivity::class.java)
        // Both links are on the same still-open screen, so each click is awaited in turn.
        activity.click(R.id.txt_fpwd)
        waitStarted(activity, ForgotPasswordActivity::class.java)
        activity.click(R.id.txt_registor)
        waitStarted(activity, RegisterActivity::class.java)
    }

    @Test
    fun forgotPasswordAnswersKnownAndUnknownEmails() {
        signUp("ann@mail.test")
        val activity = open(ForgotPasswordActivity::class.java)
        activity.click(R.id.btn_fsubmit)
        assertEquals("Enter Email Address", ShadowToast.getTextOfLatestToast())
        // The email is left in place for the next two clicks, so the failing request below is for
        // the same unknown address.
        activity.type(R.id.edt_email, "nobody@mail.test")
        activity.click(R.id.btn_fsubmit)
        waitToast("No account with this email")
        assertNull(started(activity))
        // Keys of `failing` are endpoint names. A value of 500 makes that call answer with HTTP
        // 500, which the screen shows as a toast beginning `FailHTTP 500`.
        Server.backend.failing["forgot_password_v2.php"] = 500
        activity.click(R.id.btn_fsubmit)
        waitFor("the failure") { ShadowToast.getTextOfLatestToast().startsWith("FailHTTP 500") }
        assertNull(started(activity))
        // Cleared so the next request reaches the backend normally.
        Server.backend.failing.clear()
        activity.type(R.id.edt_email, "ann@mail.test")
        activity.click(R.id.btn_fsubmit)
        waitStarted(activity, LoginActivity::class.java)
        // A known email returns to the login screen with a toast naming the address.
        assertEquals("A new password has been sent to ann@mail.test", ShadowToast.getTextOfLatestToast())
    }

    /**
     * A controller can be passed in by a test that needs to drive the same dashboard through its
     * lifecycle later. The wait on the logout row covers the tab's fragment being shown after the
     * selection.
     */
    private fun settings(controller: ActivityController<DashboardActivity> = Robolectric.buildActivity(DashboardActivity::class.java).setup().visible()): DashboardActivity {
        val dashboard = controller.get()
        dashboard.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        waitFor("Settings") { dashboard.findViewById<View>(R.id.txt_s_logout)?.isShown == true }
        return dashboard
    }

    @Test
    fun changePasswordFromSettings() {
        signUp("ann@mail.test", "password1")
        val dashboard = settings()
        dashboard.click(R.id.txt_s_changepwd)
        // The dashboard only records the start, so the change password screen is built from that
        // intent, keeping its extras.
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java,
            waitStarted(dashboard, ChangePasswordActivity::class.java)).setup().visible().get()
        activity.click(R.id.btn_submit)
        // Errors come on the fields themselves, in the order old, new, then length.
        assertEquals("Please Enter Old Password", activity.error(R.id.edt_Opwd))
        activity.type(R.id.edt_Opwd, "password1")
        activity.click(R.id.btn_submit)
        assertEquals("Please Enter New Password", activity.error(R.id.edt_Npwd))
        activity.type(R.id.edt_Npwd, "short")
        activity.click(R.id.btn_submit)
        assertEquals("Password Must Be More Then 8 Chars", activity.error(R.id.edt_Npwd))

        // Both fields now pass, so the wrong old password is refused by the backend and the screen
        // stays open.
        activity.type(R.id.edt_Opwd, "password9")
        activity.type(R.id.edt_Npwd, "password2")
        activity.click(R.id.btn_submit)
        waitToast("Old password is wrong")
        assertFalse(activity.isFinishing)

        activity.type(R.id.edt_Opwd, "password1")
        activity.click(R.id.btn_submit)
        // Success finishes the screen, so its closing is the signal to wait for.
        waitFor("the screen to close") { activity.isFinishing }
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast())
        // `status` is 0 for a refused login and 1 for an accepted one, so the old password no
        // longer works and the new one does.
        assertEquals(0, logIn("ann@mail.test", "password1").status)
        assertEquals(1, logIn("ann@mail.test", "password2").status)
    }

    @Test
    fun editProfileStoresNameAndImage() {
        signUp("ann@mail.test")
        // A shared base gives the community list a row by this user, checked below for the new
        // profile.
        upload("Alpha war")
        val dashboard = settings()
        dashboard.click(R.id.txt_s_edtpro)
        val intent = waitStarted(dashboard, EditProfileActivity::class.java)
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java, intent).setup().visible().get()
        // With neither image nor name, the image is reported first, by toast.
        activity.click(R.id.btn_Pro)
        assertEquals("Please Choose Image", ShadowToast.getTextOfLatestToast())

        pickImage(activity, R.id.Img_Pro, "me.png")

        // With the image chosen, the missing name is reported as a field error.
        activity.click(R.id.btn_Pro)
        assertEquals(" Title Is Required", activity.error(R.id.edt_proNm))
        activity.type(R.id.edt_proNm, "Ann Lee")
        activity.click(R.id.btn_Pro)
        waitFor("the screen to close") { activity.isFinishing }
        val user = Server.backend.users.single()
        assertEquals("Ann Lee", user.userName)
        assertTrue(user.profileImage.isNotEmpty())
        assertEquals("Ann Lee", prefs.getString("UserName", null))
        // The stored image path ends with the picked file's name.
        assertTrue(prefs.getString("UserImage", null)!!.endsWith("me.png"))
        // The earlier row now carries the new name and image, so community rows reflect the user's
        // current profile.
        val row = api.doCommunityList("0", "", "latest", "8", "", "", "", "1").execute().body()!!.community.single()
        assertEquals("Ann Lee", row.user_name)
        assertEquals(user.profileImage, row.profile_image)

        // A fresh edit profile screen fills the name field from the stored profile.
        val again = open(EditProfileActivity::class.java)
        assertEquals("Ann Lee", again.findViewById<TextView>(R.id.edt_proNm).text.toString())
    }

    @Test
    fun settingsLoggedOutOffersLoginAndHidesTheAccountRows() {
        // Its own controller lets the same dashboard be stopped and restarted below.
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup().visible()
        val dashboard = settings(controller)
        val rows = listOf(R.id.lin_edtPro, R.id.lin_chPwd, R.id.rela_chPwd, R.id.rela_edtPro)
        assertEquals("Login", dashboard.findViewById<TextView>(R.id.txt_s_logout).text.toString())
        for (id in rows) {
            assertEquals(View.GONE, dashboard.findViewById<View>(id).visibility)
        }
        // Logged in elsewhere, the user comes back to this same view.
        controller.pause().stop()
        signUp("ann@mail.test")
        // The rows change on restart and resume, not only on creation, so Settings rereads the
        // login state when it comes back.
        controller.restart().resume()
        assertEquals("Logout", dashboard.findViewById<TextView>(R.id.txt_s_logout).text.toString())
        for (id in rows) {
            assertEquals(View.VISIBLE, dashboard.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun settingsLogoutClearsTheSessionAndOpensLogin() {
        signUp("ann@mail.test")
        val dashboard = settings()
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.lin_edtPro).visibility)
        dashboard.click(R.id.txt_s_logout)
        waitStarted(dashboard, LoginActivity::class.java)
        // Logout removes every key in `USER_DATA`, not just `ID` and `UUID`.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun settingsLinksStartTheirIntents() {
        val dashboard = settings()
        dashboard.click(R.id.txt_s_more)
        // Each click starts exactly one intent and the next `started` call takes it, so checks
        // must follow clicks in order.
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer", started(dashboard).dataString)
        dashboard.click(R.id.txt_s_contact)
        val mail = started(dashboard)
        assertEquals("mailto:feedback@mail.example", mail.dataString)
        assertEquals("Base Layouts", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        dashboard.click(R.id.txt_s_rate)
        assertEquals("market://details?id=com.evlelor.layouts", started(dashboard).dataString)
        dashboard.click(R.id.txt_shareApp)
        val chooser = started(dashboard)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Sharing wraps a text intent in a chooser; the text names the app and ends with its store
        // page.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("Base Layouts \n Let me recommend you this application"))
        assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=com.evlelor.layouts"))
    }

    @Test
    fun settingsWithoutMailOrStoreAppToastsAndFallsBackToTheWeb() {
        val dashboard = settings()
        // With this flag, a start whose intent no app resolves fails. Only the web store page is
        // registered below, so mail and the market link have no handler.
        shadowOf(dashboard.application).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.evlelor.layouts"))
        shadowOf(context.packageManager).addResolveInfoForIntent(web,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "web"; name = "Browser" } })
        dashboard.click(R.id.txt_s_contact)
        // With no mail handler, contact shows a toast instead of starting anything.
        assertEquals("There is no email client installed.", ShadowToast.getTextOfLatestToast())
        dashboard.click(R.id.txt_s_rate)
        // With no market handler, rating opens the same store page as a web link.
        assertEquals(web.dataString, started(dashboard).dataString)
    }
}
