/*
 * Edits an existing base image. On start it loads the image's details into the form and saves the
 * current image as a temporary JPEG, so the form can be resubmitted without picking a new file. It
 * also fetches the type list once, and the level list each time the base spinner changes. The type
 * and level spinners each keep two parallel lists, display names and ids at the same index, and
 * their selection listeners write the chosen id into typeId or levelId. Submitting runs
 * validation(), which sends filePath and the form fields as one multipart request, while deleting
 * first asks for confirmation; either success opens DashboardActivity with DATA set to "1" and
 * finishes this screen.
 */
package com.evlelor.layouts.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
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
import com.evlelor.layouts.model.AddImg
import com.evlelor.layouts.model.CocLavel
import com.evlelor.layouts.model.CocType
import com.evlelor.layouts.model.DeleteImg
import com.evlelor.layouts.model.ImgDetail
import com.evlelor.layouts.utils.ApplicationLocale
import com.evlelor.layouts.utils.MyPref
import com.evlelor.layouts.utils.URIPathHelper
import kotlinx.android.synthetic.main.activity_edit.*
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class EditActivity : AppCompatActivity() {
    /**
     * Type names shown in spiner_type; typeIdArray holds the id for the same index, and
     * updateTypeAdapter relies on that pairing to preselect the entry whose id equals typeId.
     */
    var type: ArrayList<String>? = ArrayList()
    /**
     * Level names shown in spiner_lavel, paired by index with levelIdArray in the same way as type
     * and typeIdArray.
     */
    var level: ArrayList<String>? = ArrayList()
    var typeIdArray: ArrayList<String>? = ArrayList()
    var levelIdArray: ArrayList<String>? = ArrayList()
    /**
     * Labels for edt_base; their order matters because position 0 requests level group "1" and
     * position 1 requests group "2".
     */
    var base: ArrayList<String>? = ArrayList()
    lateinit var myPref: MyPref
    /**
     * Comes from the "Flag" extra: "1" starts the base spinner on Home Base, and any other value,
     * null included, starts it on Builder Base.
     */
    private var flag: String? = ""
    /**
     * User id read from the USER_DATA preferences, not the image id. Several methods declare a
     * local id holding the "Img_Id" extra, so this.id is how they reach this field.
     */
    var id: String? = null
    /**
     * typeId and levelId start from the intent extras and are then overwritten by the spinner
     * listeners; validation sends them with toString(), so a null would be sent as the text
     * "null".
     */
    var typeId: String? = null
    var levelId: String? = null
    var uuid: String? = null
    var sf: SharedPreferences? = null
    var typeData: CocType? = null
    var levelData: CocLavel? = null
    /**
     * Local path of the image to upload. It is set to a cached copy of the server image once Glide
     * has loaded it, or to the file the user picks, and validation refuses to submit while it is
     * null.
     */
    var filePath: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        // statusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        ApplicationLocale.setApplicationLocale(this)
        myPref = MyPref(this)
        sf = this.applicationContext?.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // getString falls back to "" when a key is missing, so uuid and id are empty strings
        // rather than null in that case.
        uuid = sf?.getString("UUID", "")
        id = sf?.getString("ID", "")
        typeId = intent.getStringExtra("Type_ID")
        levelId = intent.getStringExtra("Level_ID")
        flag = intent.getStringExtra("Flag")
        // Deletion runs only from the dialog's positive button; Cancel just dismisses the dialog.
        img_delet.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Do you want to delete Base?")
            builder.setPositiveButton("Ok") { _, _ -> delete() }
            builder.setNegativeButton("Cancel") { di, _ -> di?.dismiss() }
            builder.show()
        }
        img_edt.setOnClickListener {
            // With the permission already held the picker opens at once; otherwise the request is
            // launched, and writePermission's callback opens the picker only if the user grants
            // it.
            if (checkPermission()) {
                selectPicture()
            } else {
                val perm = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                    Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.WRITE_EXTERNAL_STORAGE;
                writePermission.launch(perm)
            }
        }
        btn_edit.setOnClickListener {
            validation()
        }
        edtABack.setOnClickListener {
            finish()
        }
        // This local id is the image id; the detail call below passes it together with the user id
        // from preferences and the uuid.
        val id = intent.getStringExtra("Img_Id")
        val apiInterface: ApiInterface? =
            ApiClient.getClient()?.create(ApiInterface::class.java)
        val call: Call<ImgDetail>? = apiInterface?.doMyImg(id, this.id, uuid)
        call?.enqueue(object : Callback<ImgDetail> {
            override fun onResponse(call: Call<ImgDetail>, response: Response<ImgDetail>) {
                // A screen that was left has no form to fill. An error status has no body and takes
                // the failure path; a base that is gone has no detail to fill the form with.
                if (isDestroyed) return
                val data = response.body() ?: return onFailure(call, HttpException(response))
                if (data.image_detail.isEmpty()) return
                edt_edit_tital.setText(data.image_detail[0].name)
                edt_edt_dis.setText(data.image_detail[0].discription)
                edt_edit_url.setText(data.image_detail[0].url_path)
                Glide.with(this@EditActivity).load(data.image_detail[0].i_image).into(img_edt)
                val url = data.image_detail[0].i_image
                // Cache the current image locally so it can be uploaded again unchanged
                Glide.with(this@EditActivity).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        bitmap: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // Declared outside the try so the finally block can close the stream
                        // whether writing succeeds or fails.
                        var out: OutputStream? = null
                        try {
                            val file: File? = File.createTempFile(
                                UUID.randomUUID().toString(),
                                ".jpg",
                                cacheDir
                            )
                            out = BufferedOutputStream(FileOutputStream(file))
                            // compress returns false when it cannot encode the bitmap. That case
                            // is turned into an IOException, so filePath keeps its previous value
                            // instead of pointing at an incomplete file.
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                                throw IOException("Can't compress photo")
                            }
                            out.flush()
                            // Assigning this path lets validation pass without a newly picked
                            // image; the server's own image is then uploaded again as a JPEG at
                            // quality 90.
                            filePath = file?.absolutePath
                        } catch (ignored: IOException) {
                        } finally {
                            if (out != null) {
                                try {
                                    out.close()
                                } catch (ignored: IOException) {
                                }
                            }
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {

                    }

                })

            }

            override fun onFailure(call: Call<ImgDetail>, t: Throwable) {
                Toast.makeText(applicationContext, "Fail" + t.message, Toast.LENGTH_SHORT).show()
            }

        })
        // Types are fetched once per onCreate, and updateTypeAdapter runs only after the lists
        // have been filled.
        val typeCall: Call<CocType>? = apiInterface?.doCocType()
        typeCall?.enqueue(object : Callback<CocType?> {
            override fun onResponse(call: Call<CocType?>, response: Response<CocType?>) {
                typeData = response.body() ?: return onFailure(call, HttpException(response))
                type?.clear()
                // A null type_name throws before either add, so that entry is left out of both
                // lists and their indexes stay paired; the try also absorbs any other exception
                // raised while reading an entry.
                for (i in 0..(typeData?.type?.size!!)) {
                    try {
                        type!!.add(typeData?.type?.get(i)?.type_name!!)
                        typeIdArray!!.add(typeData!!.type[i].id)
                    } catch (ignored: Exception) {

                    }
                }
                updateTypeAdapter()
            }

            override fun onFailure(call: Call<CocType?>, t: Throwable) {}
        })

        base!!.add("Home Base")
        base!!.add("Builder Base")
        val baseAdapter = ArrayAdapter(
            this@EditActivity,
            android.R.layout.simple_spinner_dropdown_item,
            base!!
        )
        baseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item)
        edt_base.adapter = baseAdapter
        // Setting a selection, either by the user or by the setSelection call below, fires this
        // listener, which fetches the levels of the matching base group.
        edt_base.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                var levelCall: Call<CocLavel>? = null
                when (position) {
                    0 -> {
                        levelCall = apiInterface?.doCocLavel("1")
                        levelCall!!.enqueue(object : Callback<CocLavel?> {
                            override fun onResponse(
                                call: Call<CocLavel?>,
                                response: Response<CocLavel?>
                            ) {
                                // Each response clears both level lists before refilling them, so
                                // the spinner shows only the most recently loaded group.
                                levelData = response.body() ?: return onFailure(call, HttpException(response))
                                level?.clear()
                                levelIdArray!!.clear()
                                // The range stops at size - 1: with 3 levels it visits indexes 0,
                                // 1 and 2, and with 0 levels the range 0..-1 is empty and nothing
                                // is added.
                                for (i in 0..(levelData?.level?.size?.minus(1)!!)) {
                                    try {
                                        level!!.add(levelData?.level?.get(i)?.level_name!!)
                                        levelIdArray!!.add(levelData?.level?.get(i)?.id!!)
                                    } catch (ignored: Exception) {
                                    }
                                }
                                updateLevelAdapter()
                            }

                            override fun onFailure(call: Call<CocLavel?>, t: Throwable) {
                                Toast.makeText(applicationContext, "Fail" + t.message, Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                    1 -> {
                        levelCall = apiInterface?.doCocLavel("2")
                        levelCall!!.enqueue(object : Callback<CocLavel?> {
                            override fun onResponse(
                                call: Call<CocLavel?>,
                                response: Response<CocLavel?>
                            ) {
                                levelData = response.body() ?: return onFailure(call, HttpException(response))
                                level?.clear()
                                levelIdArray!!.clear()
                                for (i in 0..(levelData?.level?.size?.minus(1)!!)) {
                                    try {
                                        level!!.add(levelData?.level?.get(i)?.level_name!!)
                                        levelIdArray!!.add(levelData?.level?.get(i)?.id!!)
                                    } catch (ignored: Exception) {
                                    }
                                }
                                updateLevelAdapter()
                            }

                            override fun onFailure(call: Call<CocLavel?>, t: Throwable) {
                                Toast.makeText(applicationContext, "Fail" + t.message, Toast.LENGTH_SHORT).show()
                            }
                        })
                    }


                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("Not yet implemented")
            }

        }
        // Chooses the starting base, and so the first level request: flag "1" selects position 0
        // and requests group "1", and any other flag selects position 1 and requests group "2".
        if (flag == "1") {
            edt_base.setSelection(0)
        } else {
            edt_base.setSelection(1)
        }
    }
    /**
     * Registered as a property initializer so that registration happens while the activity is
     * being constructed, before it starts, as the Activity Result API requires.
     */
    private val writePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // Only a grant opens the picker; after a denial nothing else happens.
        if (isGranted) {
            selectPicture()
        }

    }

    /**
     * Below API 23 permissions are granted at install time, so the check returns true. From API 33
     * READ_MEDIA_IMAGES is checked, and below that WRITE_EXTERNAL_STORAGE.
     */
    private fun checkPermission(): Boolean {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val perm = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.WRITE_EXTERNAL_STORAGE;
            val result: Int =
                ActivityCompat.checkSelfPermission(this, perm)
            return result == PackageManager.PERMISSION_GRANTED
        }
        return true
    }

    /**
     * Called after every level response and rebuilds the adapter from the current level list.
     */
    internal fun updateLevelAdapter() {
        val levelAdapter = ArrayAdapter(
            this@EditActivity,
            android.R.layout.simple_spinner_dropdown_item,
            level!!
        )
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item)
        spiner_lavel.adapter = levelAdapter
        // The listener turns the displayed name back into an id by scanning levelData. The loop
        // does not stop at the first match, so if two levels share a name the later one's id wins.
        spiner_lavel.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    for (i in 0..(levelData?.level?.size?.minus(1)!!)) {
                        if (levelAdapter.getItem(position) == levelData?.level?.get(i)?.level_name) {
                            levelId = levelData?.level?.get(i)?.id
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    Toast.makeText(this@EditActivity.applicationContext, "Data Not Found", Toast.LENGTH_SHORT).show()
                }
            }
        // Preselects the row whose id equals levelId: with levelIdArray ["3","7","9"] and levelId
        // "7", row 1 is selected.
        for (i in 0 until levelIdArray!!.size) {
            if (levelId!! == levelIdArray!![i]) {
                spiner_lavel.setSelection(i)
            }
        }
    }

    /**
     * Built once, after the type response, using the same name-to-id scheme as updateLevelAdapter.
     */
    private fun updateTypeAdapter() {
        val typeAdapter = ArrayAdapter(
            this@EditActivity,
            android.R.layout.simple_spinner_dropdown_item,
            type!!
        )
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item)
        spiner_type.adapter = typeAdapter
        // Moves the type spinner to the row whose id equals the typeId taken from the intent,
        // before the listener that updates typeId is attached.
        for (i in 0 until typeIdArray!!.size) {
            if (typeId!! == typeIdArray!![i]) {
                spiner_type.setSelection(i)
            }
        }
        spiner_type.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Maps the selected name back to its id; when names repeat, the last matching
                    // entry sets typeId.
                    for (i in 0..(typeData?.type?.size?.minus(1)!!)) {
                        if (typeAdapter.getItem(position) == typeData?.type?.get(i)?.type_name) {
                            typeId = typeData?.type?.get(i)?.id
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    Toast.makeText(this@EditActivity.applicationContext, "Data Not Found", Toast.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * Sends the user id, the uuid and the image id from the "Img_Id" extra. myPref.show() is
     * matched by a dismiss() in both callbacks.
     */
    private fun delete() {
        val id = intent.getStringExtra("Img_Id")
        val apiInterface: ApiInterface? =
            ApiClient.getClient()?.create(ApiInterface::class.java)
        myPref.show()
        val call: Call<DeleteImg>? =
            apiInterface?.doImgDelet(this.id, uuid, id)
        call?.enqueue(object : Callback<DeleteImg?> {
            override fun onResponse(call: Call<DeleteImg?>, response: Response<DeleteImg?>) {
                myPref.dismiss()
                val data = response.body()
                // Only status 1 leaves the screen; any other status, or a null body, only
                // dismisses myPref and keeps the form open.
                if (data?.status == 1) {
                    Toast.makeText(this@EditActivity.applicationContext,
                        data.message, Toast.LENGTH_LONG
                    ).show()
                    val i = Intent(this@EditActivity.applicationContext, DashboardActivity::class.java)
                    i.putExtra("DATA", "1")
                    startActivity(i)
                    finish()
                }
            }

            override fun onFailure(call: Call<DeleteImg?>, t: Throwable) {
                myPref.dismiss()
            }
        })
    }

    /**
     * The checks run in order and only the first failing one is reported, so the user sees one
     * message per tap; nothing is sent until every check passes.
     */
    private fun validation() {
        when {
            filePath == null -> {
                Toast.makeText(this.applicationContext, "Place Choose Image", Toast.LENGTH_LONG).show()
            }
            edt_edit_tital.text.toString().isEmpty() -> {
                edt_edit_tital.error = " Title Is Required"
            }
            edt_edt_dis.text.toString().isEmpty() -> {
                edt_edt_dis.error = "Description Is Required"
            }
            title.isEmpty() -> {
                Toast.makeText(this.applicationContext, "Please Choose Title", Toast.LENGTH_LONG).show()
            }
            // level stays empty until a level response has filled it, so the form cannot be
            // submitted before the levels have loaded.
            level?.isEmpty()!! -> {
                Toast.makeText(this.applicationContext, "Please Choose Level", Toast.LENGTH_LONG).show()
            }
            edt_edit_url.text?.isEmpty()!! -> {
                edt_edit_url.error = "Url Is Required"
            }
            else -> {
                // The file at filePath goes in the "image" part under its own file name, whether
                // it is the cached server copy or a picked file.
                val file = File(filePath!!)
                val body =
                    RequestBody.create(MediaType.parse("multipart/form-data"), file)
                val part =
                    MultipartBody.Part.createFormData("image", file.name, body)
                val id = intent.getStringExtra("Img_Id")
                val apiInterface: ApiInterface? =
                    ApiClient.getClient()?.create(ApiInterface::class.java)
                myPref.show()
                // The id argument carries the user id from preferences, and ImgId carries the
                // image id, which selects the record to change.
                val call = apiInterface?.doImgEdit(
                    id = RequestBody.create(
                        MediaType.parse("application/json"), this.id
                    ),
                    uuid = RequestBody.create(
                        MediaType.parse("application/json"), uuid
                    ),
                    discription = RequestBody.create(
                        MediaType.parse("application/json"), edt_edt_dis.text.toString()
                    ),
                    name = RequestBody.create(
                        MediaType.parse("application/json"), edt_edit_tital.text.toString()
                    ),
                    levelid = RequestBody.create(
                        MediaType.parse("application/json"), levelId.toString()
                    ),
                    typeid = RequestBody.create(
                        MediaType.parse("application/json"), typeId.toString()
                    ),
                    image = part,
                    ImgId = RequestBody.create(
                        MediaType.parse("application/json"), id
                    ),
                    url_path = RequestBody.create(
                        MediaType.parse("application/json"), edt_edit_url.text.toString()
                    )
                )
                // myPref.dismiss() is called in both callbacks, matching the show() above.
                call?.enqueue(object : Callback<AddImg?> {
                    override fun onResponse(call: Call<AddImg?>, response: Response<AddImg?>) {
                        val data = response.body()
                        myPref.dismiss()
                        // An error status has no body and takes the failure path. Only status 1
                        // counts as success.
                        if (data == null) return onFailure(call, HttpException(response))
                        Log.d("TAG", "" + data.message)
                        if (data.status == 1) {
                            Toast.makeText(this@EditActivity.applicationContext,
                                "" + data.message,
                                Toast.LENGTH_SHORT
                            ).show()
                            val i = Intent(this@EditActivity.applicationContext, DashboardActivity::class.java)
                            i.putExtra("DATA", "1")
                            startActivity(i)
                            finish()
                        }
                    }

                    override fun onFailure(call: Call<AddImg?>, t: Throwable) {
                        myPref.dismiss()
                    }
                })
            }
        }
    }
    private fun selectPicture() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/png", "image/jpg", "image/jpeg"))
        intent.type = "image/*"
        pickImages.launch(intent)
    }

    /**
     * On RESULT_OK with data, filePath is replaced so that the next submit uploads the picked
     * file. decodeFile returns null for a file it cannot decode, and setImageBitmap(null) then
     * clears the preview.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == AppCompatActivity.RESULT_OK) {
            val uriPathHelper = URIPathHelper()
            if (it.data != null) {
                filePath =
                    uriPathHelper.getPath(this, it!!.data!!.data!!)
                Log.d("FilePath::", filePath.toString())
                val bitmap: Bitmap? =
                    BitmapFactory.decodeFile(filePath.toString())
                img_edt.setImageBitmap(bitmap)
            }
        }
    }
}
