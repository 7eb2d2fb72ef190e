/*
 * Shows one image by the id taken from the launching intent, with its counts, date, name,
 * description and a type and level label. It also lets the user like the image, share it, open its
 * link or move to editing. onCreate reads the stored user id and UUID, fetches the detail, and
 * fills the views and wires the buttons inside the response callback. Only after that succeeds
 * does updateType fetch the type list. On a matching type id it calls updateLevel, which queries
 * two level lists and records which one held the level id. The ids, names and flag filled by these
 * callbacks are shared fields that the edit button forwards, so they hold their empty defaults
 * until the responses arrive.
 */
package com.evlelor.layouts.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class ImgDetailActivity : AppCompatActivity() {

    /**
     * Image id from the Img_Id extra. It is sent with the detail and like requests and forwarded
     * to EditActivity.
     */
    var imgIid: String? = null

    lateinit var myPref: MyPref
    /**
     * Type and level names, filled by updateType and updateLevel and joined into the txt_d_lavel
     * label.
     */
    var type: String? = ""
    var level: String? = ""
    /**
     * Ids copied from the first image_detail entry. updateType and updateLevel match them against
     * the fetched lists.
     */
    var typeID: String? = ""
    var levelID: String? = ""
    /**
     * Set to "1" or "2" by the updateLevel request whose list contained levelID. It stays empty
     * when neither list did, or before the response arrives.
     */
    var flag: String? = ""

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coc_type)

        // Window.statusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        ApplicationLocale.setApplicationLocale(this);
        myPref = MyPref(this@ImgDetailActivity)

        // Forwards the current ids and flag. If tapped before the requests finish, they are still
        // the empty or null defaults. The activity finishes, so back does not return to this
        // screen.
        findViewById<TextView>(R.id.txt_l_edit).setOnClickListener {
            val i = Intent(this, EditActivity::class.java)
            i.putExtra("Img_Id", this.imgIid)
            i.putExtra("Type_ID", this.typeID)
            i.putExtra("Level_ID", this.levelID)
            i.putExtra("Flag", this.flag)
            startActivity(i)
            finish()
        }

        findViewById<ImageView>(R.id.Dback).setOnClickListener {
            finish()
        }
        // Missing values default to "", which the like listener treats as logged out.
        val preferences = this.applicationContext?.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        val UUIID = preferences?.getString("UUID", "")
        val USER_ID = preferences?.getString("ID", "")

        imgIid = intent.getStringExtra("Img_Id")

        // Shown before the detail request and dismissed in both of its callbacks.
        myPref.show()

        val apiInterface = ApiClient.getClient()?.create(ApiInterface::class.java)

        // On Android, Retrofit delivers enqueue callbacks on the main thread, so the views below
        // are touched directly.
        val call: Call<ImgDetail> = apiInterface!!.doMyImg(imgIid, USER_ID, UUIID)
        call.enqueue(object : Callback<ImgDetail> {


            override fun onResponse(call: Call<ImgDetail>, response: Response<ImgDetail>) {
                myPref.dismiss()
                // Everything below depends on image_detail having at least one entry. An empty
                // list or a non-numeric count throws inside this try, and the rest of the screen,
                // including listeners and updateType, is skipped. A null body takes the failure path.
                try {
                    val detailImg = response.body() ?: return onFailure(call, HttpException(response))

                    // Loads the image URL into the zoomable PhotoView, with the prog drawable as a
                    // thumbnail until the image arrives.
                    Glide.with(this@ImgDetailActivity)
                        .load(detailImg?.image_detail?.get(0)?.i_image)
                        .thumbnail(Glide.with(this@ImgDetailActivity).load(R.drawable.prog))
                        .into(findViewById<PhotoView>(R.id.img_d))

                    findViewById<TextView>(R.id.txt_d_comment).setText("" + detailImg?.image_detail?.get(0)?.comment_count)

                    findViewById<TextView>(R.id.lay_like).setText("" + detailImg?.image_detail?.get(0)?.like_count)
                    findViewById<TextView>(R.id.txt_d_date).setText(detailImg?.image_detail?.get(0)?.image_date)
                    findViewById<TextView>(R.id.txt_d_name).setText(detailImg?.image_detail?.get(0)?.name)
                    findViewById<TextView>(R.id.txt_d_dis).setText(detailImg?.image_detail?.get(0)?.discription)
                    val dis = detailImg?.image_detail?.get(0)?.discription
                    // A null or empty description hides the description view.
                    if (dis.isNullOrEmpty())
                    {
                        findViewById<TextView>(R.id.txt_d_dis).visibility = View.GONE
                    }

                    typeID = detailImg?.image_detail?.get(0)?.type_id
                    levelID = detailImg?.image_detail?.get(0)?.level_id
                    // A null url_path becomes "", so both the link and share buttons are hidden in
                    // that case.
                    val urlPath = detailImg?.image_detail?.get(0)?.url_path.orEmpty()

                    if (urlPath.equals("")) {
                        findViewById<Button>(R.id.user_base).visibility = View.GONE
                        findViewById<Button>(R.id.ImgShare).visibility = View.GONE
                      } else {
                        findViewById<Button>(R.id.user_base).visibility = View.VISIBLE
                        findViewById<Button>(R.id.ImgShare).visibility = View.VISIBLE

                    }

                    findViewById<Button>(R.id.user_base).setOnClickListener {

                        if (urlPath!=""){
                            // Opens the URL in an app that handles ACTION_VIEW for it.
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(urlPath))
                            startActivity(i)
                        }else{
                            Toast.makeText(applicationContext, "No Result in User Base", Toast.LENGTH_SHORT).show()
                        }
                    }

                    val liked = detailImg?.image_detail?.get(0)?.is_liked?.toInt()

                    // The running like count shown in lay_like. The !! throws, and is caught, when
                    // like_count is null.
                    var count = detailImg?.image_detail?.get(0)?.like_count?.toInt()!!
                    // value sent on the next tap: 1 adds a like, 0 removes it
                    var like: Int
                    // liked decides both the starting icon and the first value sent. A positive
                    // is_liked shows the like icon and makes the next tap send 0. Zero or less
                    // shows dislike and sends 1. A null is_liked throws here and is caught like
                    // the other failures.
                    if (liked!! > 0)
                    {
                        like = 0
                        Log.d("ABC_if", liked.toString() + " : " + like)
                        findViewById<ImageView>(R.id.Img).setImageResource(R.drawable.like)

                    }
                    else
                    {
                        like = 1
                        findViewById<ImageView>(R.id.Img).setImageResource(R.drawable.dislike)
                    }

                    // like and count are local vars captured by this listener and its nested
                    // callback, so each success updates the values the next tap will use.
                    findViewById<ImageView>(R.id.Img)
                        .setOnClickListener {

                            // An empty stored user id or UUID counts as logged out. No request is
                            // sent, the comment count is hidden, and a dialog offers the login
                            // screen.
                            if (USER_ID == "" || UUIID == "")
                            {
                                findViewById<TextView>(R.id.txt_d_comment).visibility = View.GONE
                                val dialog = Dialog(this@ImgDetailActivity)
                                dialog.setContentView(R.layout.pop_up_layout)

                                val Sing_up: Button? = dialog.findViewById(R.id.messageButton)
                                val close: ImageView? = dialog.findViewById(R.id.close)
                                if (close != null) {
                                    close.setOnClickListener { dialog.dismiss() }
                                }
                                if (Sing_up != null) {
                                    Sing_up.setOnClickListener {
                                        startActivity(Intent(this@ImgDetailActivity, LoginActivity::class.java))
                                    }
                                }
                                dialog.show()

                            }else {
                                val call: Call<AddLike> = apiInterface.doAddLike(imgIid, USER_ID, like.toString())
                                call.enqueue(object : Callback<AddLike> {
                                    override fun onFailure(call: Call<AddLike>, t: Throwable) {
                                    }

                                    // Retrofit calls this for any HTTP response. An error status
                                    // has no body and, like a network failure, goes to onFailure
                                    // and leaves the count and icon unchanged.
                                    override fun onResponse(call: Call<AddLike>, response: Response<AddLike>) {
                                        if (response.body() == null) return onFailure(call, HttpException(response))

                                        // Example: count 5 with like 1. A successful response
                                        // shows 6 with the like icon and sets like to 0, so the
                                        // next successful tap sends 0 and shows 5 again. The count
                                        // changes only after the server replies with a body.
                                        if (like > 0) {
                                            count += 1
                                            findViewById<TextView>(R.id.lay_like).setText(count.toString())
                                            findViewById<ImageView>(R.id.Img).setImageResource(R.drawable.like)
                                            like = 0
                                        }
                                        else
                                        {
                                            count -= 1
                                            findViewById<TextView>(R.id.lay_like).setText(count.toString())
                                            findViewById<ImageView>(R.id.Img).setImageResource(R.drawable.dislike)
                                            like = 1
                                        }

                                    }
                                })
                            }
                        }

                    // Shares url_path as plain text through the system chooser. This is reachable
                    // only when url_path was non-empty, since the button is hidden otherwise.
                    findViewById<Button>(R.id.ImgShare).setOnClickListener {
                        val sharingIntent = Intent(Intent.ACTION_SEND)
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))

                        sharingIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            detailImg?.image_detail?.get(0)?.url_path
                        )
                        sharingIntent.type = "text/plain"
                        startActivity(Intent.createChooser(sharingIntent, "Share Via"))
                    }
                    // Reached only if every step above succeeded, so a failure anywhere earlier
                    // leaves the type and level label unset.
                    updateType()

                } catch (e: Exception) {
                }

            }

            // Network failures and the null-body case only dismiss the indicator. The views keep
            // their layout defaults.
            override fun onFailure(call: Call<ImgDetail>, t: Throwable) {
                myPref.dismiss()
            }
        })
    }

    /**
     * Fetches the full type list. For each entry whose id equals typeID, it stores the name and
     * starts updateLevel. With no match the level lookup never runs and the label stays unset.
     */
    fun updateType() {

        val apiInterface = ApiClient.getClient()?.create(ApiInterface::class.java)

        var call: Call<CocType>? = null
        // A null client leaves call null, and the method then does nothing.
        if (apiInterface != null) {
            call = apiInterface.doCocType()
        }
        if (call != null) {
            call.enqueue(object : Callback<CocType> {
                @SuppressLint("SetTextI18n")
                override fun onResponse(call: Call<CocType>, response: Response<CocType>) {
                    try {
                        val types = response.body()

                        // A null body makes types!! throw, which the empty catch swallows.
                        for (i in 0 until types!!.type.size) {
                            if (typeID.equals(types.type[i].id)) {
                                this@ImgDetailActivity.type = types.type[i].type_name
                                updateLevel()
                            }
                        }
                    } catch (e: Exception) {
                    }

                }

                override fun onFailure(call: Call<CocType>, t: Throwable) {
                }
            })
        }
    }

    /**
     * Sends two independent level requests, for lists "1" and "2", and handles each in its own
     * callback. Whichever list holds levelID sets flag to that list's number, along with the level
     * name and the label. If both lists contain it, the response that arrives last decides, since
     * the two calls are not ordered.
     */
    @SuppressLint("SetTextI18n")
    fun updateLevel() {

        val apiInterface = ApiClient.getClient()?.create(ApiInterface::class.java)

        var call: Call<CocLavel> = apiInterface!!.doCocLavel("1")
        call.enqueue(object : Callback<CocLavel> {
            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call<CocLavel>, response: Response<CocLavel>) {
                try {
                    val lavel: CocLavel? = response.body()

                    // A null body throws on lavel!! and is swallowed, leaving flag and the label
                    // untouched.
                    for (i in 0 until lavel!!.level.size) {
                        if (levelID.equals(lavel.level[i].id)) {
                            flag = "1"
                            level = lavel.level[i].level_name
                            // The label is the type, a space, then the level, so type "A" and
                            // level "B" give "A B". type is already set, because updateType
                            // assigns it before calling this method.
                            findViewById<TextView>(R.id.txt_d_lavel).setText(type + " " + level)
                        }
                    }
                } catch (e: Exception) {
                }

            }

            override fun onFailure(call: Call<CocLavel>, t: Throwable) {
            }
        })
        // Same scan as above for list "2". It writes the same fields, so it can overwrite what
        // list "1" set.
        apiInterface!!.doCocLavel("2").enqueue(object : Callback<CocLavel> {
            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call<CocLavel>, response: Response<CocLavel>) {
                try {
                    val lavel: CocLavel? = response.body()

                    for (i in 0 until lavel!!.level.size) {
                        if (levelID.equals(lavel.level[i].id)) {
                            flag = "2"
                            level = lavel.level[i].level_name
                            findViewById<TextView>(R.id.txt_d_lavel).setText(type + " " + level)
                        }
                    }
                } catch (e: Exception) {
                }

            }

            override fun onFailure(call: Call<CocLavel>, t: Throwable) {
            }
        })


    }
}
