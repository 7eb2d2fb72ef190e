package com.evlelor.layouts

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import org.robolectric.RuntimeEnvironment
import com.evlelor.layouts.api.ApiClient
import com.evlelor.layouts.api.ApiInterface
import com.evlelor.layouts.backend.Backend
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The backend stand-in, started once per sandbox, with ApiClient pointed at it. */
object Server {
    val backend: Backend by lazy {
        Backend().start().also { System.setProperty("layouts.api.base_url", it.baseUrl) }
    }

    fun fresh(): Backend = backend.also { it.reset() }
}

val context: Context get() = RuntimeEnvironment.getApplication()

val api: ApiInterface get() = ApiClient.getClient()!!.create(ApiInterface::class.java)

/** Runs the main looper, letting the network answer, until [done] holds or ten seconds pass. */
fun waitFor(what: String = "the screen", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        Thread.sleep(10)
    }
}

/** Lets the calls that a test left running answer while its screens still stand. */
fun settle() = repeat(2) { waitFor("the network to settle") { idle() } }

/** No call of the app is waiting for its answer. */
fun idle() = (ApiClient.getClient()!!.callFactory() as OkHttpClient).dispatcher().runningCallsCount() == 0

/** Each test starts logged out against an empty backend, and lets its calls settle before its screens go. */
abstract class AppTest {
    @Before
    fun freshBackend() {
        Server.fresh()
        logOut()
    }

    @After
    fun tearDown() = settle()
}

/** Waits for [activity] to start the next screen and checks that it is a [type]. */
fun waitStarted(activity: Activity, type: Class<*>): Intent {
    var intent: Intent? = null
    waitFor("${type.simpleName} to start") { intent = shadowOf(activity).nextStartedActivity; intent != null }
    assertEquals(type.name, intent!!.component?.className ?: intent.toString())
    return intent!!
}

fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

/** Registers an account on the backend and stores its session in USER_DATA, as the app does. */
fun signUp(email: String = "ann@mail.test", password: String = "password1"): String {
    val answer = api.doRegister(SpannableStringBuilder(email), SpannableStringBuilder(password)).execute().body()!!
    context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit()
        .putString("ID", answer.id).putString("UUID", answer.uuid).commit()
    return answer.id
}

fun logOut() {
    context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit().clear().commit()
}

/** A small real PNG file, as the image picker would hand one back. */
fun pngFile(name: String = "base.png"): File =
    File(context.cacheDir, name).apply { writeBytes(File("stubs/backend/pictures/home.png").readBytes()) }

private fun part(text: String) = RequestBody.create(MediaType.parse("text/plain"), text)

/** Uploads a base for the logged-in user through the backend, as AddImgActivity does; returns its id. */
fun upload(name: String, level: String = "8", type: String = "1", description: String = "$name notes", url: String = "https://bases.test/$name"): String {
    val prefs = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
    val file = pngFile()
    val image = MultipartBody.Part.createFormData("image", file.name, RequestBody.create(MediaType.parse("image/png"), file))
    return api.doImgAdd(part(prefs.getString("ID", "")!!), part(prefs.getString("UUID", "")!!), part(description), part(name),
        part("1"), part(level), part(type), image, part(url)).execute().body()!!.COC_detail_id
}

fun like(imageId: String) {
    val id = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("ID", "")
    api.doAddLike(imageId, id, "1").execute()
}

/** Taps [view], grants the image permission that it asks for, and answers the picker with a new PNG file. */
fun pickImage(activity: ComponentActivity, view: Int, name: String) {
    activity.findViewById<View>(view).performClick()
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions.single())
    shadowOf(activity).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    val picker = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pngFile(name))))
    shadowOf(activity).clearNextStartedActivities()
}

/** Every text shown under [view], in layout order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
