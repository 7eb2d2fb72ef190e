/*
 * Lets the user change their display name and profile picture and uploads both to the server. On
 * start it reads the name and image from the "USER_DATA" preferences, shows them, and has Glide
 * re-encode the current image as a JPEG in the cache directory, so mImgUri holds a local file path
 * before any new picture is picked. Tapping the image checks the media or storage permission, asks
 * for it through writePermission if needed, and then opens a picker whose result replaces mImgUri.
 * The submit button runs validation, which sends id, uuid, name and file as a multipart request
 * and, on status 1, writes the new name and file path back to the preferences.
 */
package com.evlelor.layouts.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evlelor.layouts.R
import com.evlelor.layouts.api.ApiClient
import com.evlelor.layouts.api.ApiInterface
import com.evlelor.layouts.model.EditProfile
import com.evlelor.layouts.utils.ApplicationLocale
import com.evlelor.layouts.utils.MyPref
import com.evlelor.layouts.utils.URIPathHelper

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

import kotlinx.android.synthetic.main.activity_edit_profile.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileActivity : AppCompatActivity() {

    /**
     * Shown when the upload starts and dismissed in both the response and the failure callback.
     */
    lateinit var myPref: MyPref

    /**
     * Absolute path of the image file to upload. It stays null until the cached Glide copy or the
     * picker sets it, and validation sends nothing while it is null.
     */
    private var mImgUri: String? = null
    private  var sf: SharedPreferences? = null

    private lateinit var writePermission: ActivityResultLauncher<String>

    init {
        // Registered during construction because result launchers must be registered before the
        // activity starts. A granted permission opens the picker at once; a denial does nothing.
        writePermission =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                if (granted) {
                    selectPicture()
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        ApplicationLocale.setApplicationLocale(this)

        myPref = MyPref(this)

        //============= Set Data In Update Profile ===============
        sf = applicationContext?.getSharedPreferences("USER_DATA", MODE_PRIVATE)
        val name = sf?.getString("UserName", "")
        val image = sf?.getString("UserImage", "")
        // The screen is prefilled only when both a name and an image are stored. Otherwise the
        // field stays empty and mImgUri stays null, so the user has to pick a picture before
        // saving.
        if (name!!.isNotEmpty()) {
            if (image!!.isNotEmpty()) {
                edt_proNm.setText(name)
                Glide.with(this).load(image).into(
                    Img_Pro
                )
                // Loads the same image a second time as a Bitmap, so it can be written to a local
                // file whose path the upload can use.
                Glide.with(this)
                    .asBitmap()
                    .load(image)
                    .into(object : CustomTarget<Bitmap?>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap?>?
                        ) {
                            var out: OutputStream? = null
                            try {
                                // The random UUID prefix keeps each copy distinct from earlier
                                // ones in cacheDir.
                                val file =
                                    File.createTempFile(UUID.randomUUID().toString(), ".jpg", cacheDir)
                                out = BufferedOutputStream(FileOutputStream(file))
                                // Encodes at JPEG quality 90. A false result from compress becomes
                                // an IOException, so the assignment to mImgUri below is skipped.
                                if (!resource.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw IOException(
                                    "Can't compress photo"
                                )
                                out.flush()
                                // Set only after the bytes are flushed, so the path always names a
                                // completely written file.
                                mImgUri = file.absolutePath
                            } catch (e: IOException) {
                            } finally {
                                // The stream is closed whether or not writing succeeded.
                                if (out != null) {
                                    try {
                                        out.close()
                                    } catch (e: IOException) {
                                    }
                                }
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        }


        btn_Pro.setOnClickListener {
            validation()
        }

        edtBack.setOnClickListener {
            finish()
        }

        Img_Pro.setOnClickListener {
            if (checkPermission()) {
                selectPicture()
            } else {
                // From Android 13 the READ_MEDIA_IMAGES permission is requested, and
                // WRITE_EXTERNAL_STORAGE on older versions. This is the same split that
                // checkPermission tests.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    writePermission.launch(android.Manifest.permission.READ_MEDIA_IMAGES)
                } else {
                    writePermission.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }
    }

    // ========= Check Permission ==========
    private fun checkPermission(): Boolean {
        // Below Android 6 there are no runtime permissions, so the default true is returned
        // unchanged.
        var permission = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permission = ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.READ_MEDIA_IMAGES
                ) == PackageManager.PERMISSION_GRANTED
            } else {
                permission = ActivityCompat.checkSelfPermission(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            }
        }
        return permission
    }
    // ========= Update Your Profile ===================
    private fun validation() {
        // The checks run in order, image first and then name, so each click shows at most one
        // message.
        if (mImgUri == null) {
            Toast.makeText(applicationContext, "Please Choose Image", Toast.LENGTH_LONG).show()
        } else if (edt_proNm.text.toString().length == 0) {
            edt_proNm.error = " Title Is Required"
        } else if (mImgUri != null && edt_proNm.text.isNotEmpty()) {

            myPref.show()

            val apiService = ApiClient.getClient()?.create(ApiInterface::class.java)
            // A missing key becomes an empty string, and that value is still sent.
            val up_uuid = sf?.getString("UUID", "")
            val up_id = sf?.getString("ID", "")

            val file = File(mImgUri.toString())
            val fb_profile: RequestBody = RequestBody.create(MediaType.parse("application/json"), file)
            // The file is sent as the form part "image", under its own file name.
            val fb_image: MultipartBody.Part = MultipartBody.Part.createFormData("image", file.name, fb_profile)

            val call = apiService?.doEditProfile(
                RequestBody.create(MediaType.parse("application/json"), up_id),
                RequestBody.create(MediaType.parse("application/json"), up_uuid),
                RequestBody.create(MediaType.parse("application/json"), edt_proNm.text.toString()),
                fb_image
            )

            call?.enqueue(object : Callback<EditProfile> {
                override fun onResponse(call: Call<EditProfile>, response: Response<EditProfile>) {
                    myPref.dismiss()
                    val data = response.body()
                    // A null body or a status other than 1 only closes the dialog, with no
                    // message, and the screen stays open.
                    if (data != null && data.status == 1) {

                        // Update Profile
                        Toast.makeText(applicationContext, "" + data.message, Toast.LENGTH_LONG).show()
                        sf = applicationContext?.getSharedPreferences("USER_DATA", MODE_PRIVATE)
                        sf!!.edit().putString("UserName", edt_proNm.text.toString()).commit()
                        // Stores the local file path, so the next visit to this screen loads the
                        // image from that path.
                        sf!!.edit().putString("UserImage", file.toString()).commit()
                        finish()
                    }
                }

                override fun onFailure(call: Call<EditProfile>, t: Throwable) {
                    myPref.dismiss()
                }
            })
        }
    }
    //================ Select Picture ================
    private fun selectPicture() {
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.putExtra(
            Intent.EXTRA_MIME_TYPES,
            arrayOf("image/png", "image/jpg", "image/jpeg")
        )
        galleryIntent.type = "image/*"
        pickImages.launch(galleryIntent)
    }
    /**
     * As a property initializer, this launcher is also registered at construction, before onCreate
     * runs.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            val path = URIPathHelper()
            if (it.data != null) {
                val imageUri = it.data!!.data
                // The same path is used both for the preview decode below and for the later
                // upload.
                mImgUri = path.getPath(this, imageUri!!)
                Log.d("FilePath::", mImgUri.toString())
                val bm = BitmapFactory.decodeFile(mImgUri.toString()) //Create Bitmap
                Img_Pro!!.setImageBitmap(bm) //Set imageview to set the selected image
            }
        }
    }
}
