/*
 * Builds a detail screen for one image whose id comes from the "Img_Id" extra, using the user ID
 * and UUID saved in the "USER_DATA" preferences. onCreate shows progress through myPref and sends
 * the detail request. Its response fills the views, wires the like, share and link buttons, and
 * stores typeID and levelID. It then calls updateType, which calls updateLevel for each matching
 * type, so the "$type $level" label relies on the type, typeID and levelID fields being set first.
 * The report button works on its own, and logged-out users get a dialog that leads to
 * LoginActivity.
 */
package com.evlelor.layouts.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.evlelor.layouts.R
import com.evlelor.layouts.api.ApiClient
import com.evlelor.layouts.api.ApiInterface
import com.evlelor.layouts.model.AddLike
import com.evlelor.layouts.model.CocLavel
import com.evlelor.layouts.model.CocType
import com.evlelor.layouts.model.ImgDetail
import com.evlelor.layouts.utils.ApplicationLocale
import com.evlelor.layouts.utils.MyPref
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class CocLayOutActivity : AppCompatActivity() {
    lateinit var myPref: MyPref
    /**
     * imgId is null when the launching intent has no "Img_Id" extra, and it is passed to the
     * detail, like and report requests unchanged.
     */
    var imgId: String? = null
    var type: String? = ""
    var level: String? = ""
    /**
     * typeID and levelID start empty and are set only by the detail response, so updateType and
     * updateLevel find no match before that response arrives.
     */
    var typeID: String? = ""
    var levelID: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coc_lay_out)
        ApplicationLocale.setApplicationLocale(this)

        // Both branches set the status bar to colorPrimary, through ContextCompat on API 21+ and
        // through Resources.getColor otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        } else window.statusBarColor = resources.getColor(R.color.colorPrimary)
        // A key missing from "USER_DATA" reads as "". The login checks below treat "" as logged
        // out.
        val pref: SharedPreferences? = applicationContext?.getSharedPreferences("USER_DATA", MODE_PRIVATE)
        val uuid: String? = pref?.getString("UUID", "")
        val userId: String? = pref?.getString("ID", "")
        imgId = intent.getStringExtra("Img_Id")
        myPref = MyPref(this)
        // This one interface instance is captured by the like and report handlers below, as well
        // as the detail request.
        val apiInterface = ApiClient.getClient()?.create(ApiInterface::class.java)
        // The progress shown here is closed by both callbacks of the detail request.
        myPref.show()

        // This dialog is built once and reused by the report handler for logged-out users. Its
        // button opens LoginActivity and the close icon dismisses it.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.pop_up_layout)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val messageButton =
            dialog.findViewById<Button>(R.id.messageButton)
        val close = dialog.findViewById<ImageView>(R.id.close)

        close?.setOnClickListener { dialog.dismiss() }
        messageButton?.setOnClickListener {
            // Navigate to LoginActivity
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }


        val backButton = findViewById<ImageView>(R.id.back_layout)

        backButton.setOnClickListener {
            finish()
        }


        val call = apiInterface?.doMyImg(imgId, userId, uuid)
        call!!.enqueue(object : Callback<ImgDetail> {
            override fun onResponse(call: Call<ImgDetail>, response: Response<ImgDetail>) {
                // Progress is dismissed before the body is checked. A missing body then goes
                // through onFailure, which dismisses it a second time and shows a "Fail" toast.
                myPref.dismiss()
                try {
                    // Any exception thrown after this line is swallowed by the empty catch at the
                    // end, so the views filled before it stay and the later wiring does not
                    // happen.
                    val details = response.body() ?: return onFailure(call, HttpException(response))
                    // Only the first image_detail entry is used. The prog drawable shows as a
                    // thumbnail while the image loads into the zoomable PhotoView.
                    Glide.with(this@CocLayOutActivity).load(details?.image_detail?.get(0)?.i_image)
                        .thumbnail(Glide.with(this@CocLayOutActivity).load(R.drawable.prog)).into(
                            findViewById<PhotoView>(R.id.Img_lay)
                        )
                    // Prefixing "" turns the count into a string, so a null count shows as "null".
                    findViewById<TextView>(R.id.lay_con).text =
                        "" + details?.image_detail?.get(0)?.comment_count
                    findViewById<TextView>(R.id.lay_like).text =
                        "" + details?.image_detail?.get(0)?.like_count
                    findViewById<TextView>(R.id.lay_date).text =
                        details?.image_detail?.get(0)?.image_date
                    findViewById<TextView>(R.id.lay_name).text =
                        details?.image_detail?.get(0)?.name
                    findViewById<TextView>(R.id.txt_lay_dis).text =
                        details?.image_detail?.get(0)?.discription
                    // The description view is hidden when the text is null or empty, so no blank
                    // block is left.
                    if (details?.image_detail?.get(0)?.discription.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.txt_lay_dis).visibility = View.GONE
                    }

                    // These ids are the keys that updateType and updateLevel later look up in the
                    // type and level lists.
                    typeID = details?.image_detail?.get(0)?.type_id
                    levelID = details?.image_detail?.get(0)?.level_id

                    // A null is_liked makes isLiked!! throw. The catch then skips the rest of the
                    // setup, including share, the link and the type label.
                    val isLiked = details?.image_detail?.get(0)?.is_liked?.toInt()
                    var count = details?.image_detail?.get(0)?.like_count!!
                    // 0 = next tap removes the like, 1 = next tap adds a like
                    var like: Int
                    if (isLiked!! > 0) {
                        like = 0
                        findViewById<ImageView>(R.id.Img).setImageResource(R.drawable.like)
                    } else {
                        like = 1
                        findViewById<ImageView>(R.id.Img).setImageResource(R.drawable.dislike)
                    }
                    // A null url_path becomes "", which hides the link and share buttons further
                    // down.
                    val user_base = details!!.image_detail!![0].url_path.orEmpty()
                    // like and count are locals captured by this listener and its callbacks, so
                    // each tap reads the state left by the previous reply for this screen.
                    findViewById<View>(R.id.Img).setOnClickListener {
                        // For a logged-out user the tap hides the comment count and shows a new
                        // login dialog instead of sending a like.
                        if (userId == "" || uuid == "") {
                            findViewById<TextView>(R.id.lay_con)
                                .apply {
                                    visibility = View.GONE
                                }
                            val dialog = Dialog(this@CocLayOutActivity)
                            dialog.setContentView(R.layout.pop_up_layout)

                            val messageButton =
                                dialog.findViewById<Button>(R.id.messageButton)
                            val close = dialog.findViewById<ImageView>(R.id.close)

                            close?.setOnClickListener { dialog.dismiss() }
                            messageButton?.setOnClickListener {
                                // Navigate to LoginActivity
                                val intent = Intent(this@CocLayOutActivity, LoginActivity::class.java)
                                startActivity(intent)
                            }
                            dialog.show()
                        } else {
                            // The current like value is sent as the string "0" or "1".
                            apiInterface!!.doAddLike(imgId, userId, "" + like)
                                .enqueue(object : Callback<AddLike> {
                                    override fun onResponse(
                                        call: Call<AddLike>,
                                        response: Response<AddLike>
                                    ) {
                                        // An error status has no body and flips nothing. Any
                                        // other reply flips the state. For example, not liked
                                        // with count 5: the tap sends "1", then count becomes 6
                                        // and the next tap will send "0".
                                        if (response.body() == null) return onFailure(call, HttpException(response))
                                        if (like > 0) {
                                            like = 0
                                            count += 1
                                            findViewById<TextView>(R.id.lay_like).text =
                                                "" + count
                                            findViewById<ImageView>(R.id.Img).setImageResource(
                                                R.drawable.like
                                            )
                                        } else {
                                            like = 1
                                            count -= 1
                                            findViewById<TextView>(R.id.lay_like).text =
                                                "" + count
                                            findViewById<ImageView>(R.id.Img).setImageResource(
                                                R.drawable.dislike
                                            )
                                        }
                                    }

                                    // A failed request shows a toast and leaves like, count and
                                    // the icon unchanged.
                                    override fun onFailure(call: Call<AddLike>, t: Throwable) {
                                        Toast.makeText(applicationContext, "Fail" + t.message, Toast.LENGTH_SHORT).show()
                                    }
                                })
                        }
                    }
                    // Both the link and share buttons are shown only when url_path is non-empty.
                    if (user_base != "") {
                        findViewById<View>(R.id.user_base).visibility = View.VISIBLE
                        findViewById<View>(R.id.lShare).visibility = View.VISIBLE
                    } else {
                        findViewById<View>(R.id.user_base).visibility = View.GONE
                        findViewById<View>(R.id.lShare).visibility = View.GONE
                    }
                    // The link opens through ACTION_VIEW. If it throws, for example when no app
                    // can handle the Uri, the same toast as for an empty path is shown.
                    findViewById<View>(R.id.user_base).setOnClickListener {
                        try {
                            if (user_base != "") {
                                val uri = Uri.parse(user_base)
                                val web = Intent(Intent.ACTION_VIEW, uri)
                                startActivity(web)
                            } else {
                                Toast.makeText(
                                    applicationContext, "No Result in User Base",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(
                                applicationContext, "No Result in User Base",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    // The share sends url_path as plain text through a chooser, and the app name
                    // goes as the subject.
                    findViewById<View>(R.id.lShare).setOnClickListener {
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.putExtra(
                            Intent.EXTRA_SUBJECT, getString(R.string.app_name)
                        )
                        shareIntent.putExtra(Intent.EXTRA_TEXT, details!!.image_detail!![0].url_path)
                        shareIntent.type = "text/plain"
                        startActivity(Intent.createChooser(shareIntent, "Share Via"))
                    }
                    // These two calls run only if every step above finished without throwing.
                    updateType()
                    inAppReview()

                } catch (ignored: Exception) {
                }
            }

            // Network or conversion errors dismiss progress and show a toast, and the screen stays
            // unfilled.
            override fun onFailure(call: Call<ImgDetail>, t: Throwable) {
                myPref.dismiss()
                Toast.makeText(applicationContext, "Fail" + t.message, Toast.LENGTH_SHORT).show()
            }
        })
        // The report handler reuses the dialog built in onCreate when the user is logged out.
        // Otherwise it reports imgId and toasts the server's message.
        findViewById<View>(R.id.txt_report).setOnClickListener {
            if (userId == "" || uuid == "") {
                dialog.show()
            } else {
                apiInterface!!.doAddReport(imgId, userId.toString())
                    .enqueue(object : Callback<AddLike> {
                        override fun onResponse(
                            call: Call<AddLike>,
                            response: Response<AddLike>
                        ) {
                            // A reply without a body, such as an error status, is routed to
                            // onFailure, so it shows "Fail" instead of a message.
                            if (response.body() == null) return onFailure(call, HttpException(response))
                            Toast.makeText(
                                applicationContext, "" + response.body()?.message,
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        override fun onFailure(call: Call<AddLike>, t: Throwable) {
                            Toast.makeText(applicationContext, "Fail" + t.message, Toast.LENGTH_SHORT).show()
                        }
                    })
            }
        }
    }

    /**
     * Asks Play for a ReviewInfo and launches the review flow only if the request succeeds;
     * otherwise it logs the exception message. Play may show no dialog even when the flow
     * succeeds.
     */
    private fun inAppReview() {
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo: ReviewInfo = task.result
                launchInAppReview(this, manager, reviewInfo)
            } else {
                // error
                Log.e("InAppReviewError:: ",  task.exception?.message.toString())
            }
        }
    }

    /**
     * The completion listener does nothing, so the outcome of the review flow is not used.
     */
    private fun launchInAppReview(activity: Activity, manager: ReviewManager, reviewInfo: ReviewInfo) {
        val flow = manager.launchReviewFlow(activity, reviewInfo)
        flow.addOnCompleteListener { _ ->
            //completed
        }
    }

    /**
     * Fetches the type list, stores the name of the entry whose id equals typeID in type, and
     * calls updateLevel for each match. A null body makes the !! throw, and the empty catch
     * swallows it. Failures are ignored too, so the label is then never written.
     */
    fun updateType() {
        val apiInterface = ApiClient.getClient()?.create(ApiInterface::class.java)
        val call = apiInterface?.doCocType()
        call?.enqueue(object : Callback<CocType> {
            override fun onResponse(call: Call<CocType>, response: Response<CocType>) {
                try {
                    val update = response.body()!!
                    val size: Int = update.type.size
                    for (i in 0 until size) {
                        if (typeID == update.type[i].id) {
                            type = update.type[i].type_name
                            updateLevel()
                        }
                    }
                } catch (ignored: Exception) {
                }
            }

            override fun onFailure(call: Call<CocType>, t: Throwable) {}
        })
    }
    /**
     * Sends two level requests, one for "1" and one for "2", and they run in parallel. Whichever
     * list contains levelID writes "$type $level" into txt_d_lavel. For example, with type "Town"
     * and a matching level named "9", the label reads "Town 9". If both lists match, the later
     * reply wins. If none match, the label keeps its layout text.
     */
    fun updateLevel() {
        val apiInterface = ApiClient.getClient()?.create(ApiInterface::class.java)
        val call = apiInterface?.doCocLavel("1")

        call!!.enqueue(object : Callback<CocLavel> {
            override fun onResponse(call: Call<CocLavel>, response: Response<CocLavel>) {
                try {
                    val update = response.body()!!
                    val size: Int = update.level.size
                    for (i in 0 until size) {
                        if (levelID == update.level[i].id) {
                            level = update.level[i].level_name
                            findViewById<TextView>(R.id.txt_d_lavel).text = "$type $level"
                        }
                    }
                } catch (ignored: Exception) {
                }
            }

            override fun onFailure(call: Call<CocLavel>, t: Throwable) {
            }
        })

        // This second request uses a safe call, so a null interface skips it, while the first
        // request above asserts non-null.
        apiInterface?.doCocLavel("2")?.enqueue(object : Callback<CocLavel> {
            override fun onResponse(call: Call<CocLavel>, response: Response<CocLavel>) {
                try {
                    val update = response.body()!!
                    val size: Int = update.level.size
                    for (i in 0 until size) {
                        if (levelID == update.level[i].id) {
                            level = update.level[i].level_name
                            findViewById<TextView>(R.id.txt_d_lavel).text = "$type $level"
                        }
                    }
                } catch (ignored: Exception) {
                }
            }

            override fun onFailure(call: Call<CocLavel>, t: Throwable) {
            }
        })
    }
}
