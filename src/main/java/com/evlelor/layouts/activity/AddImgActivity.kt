/*
 * Lets the user pick an image from the device, choose a base, a type and a level from spinners
 * filled by server requests, enter a title, description and URL, and upload it all as one
 * multipart request. onCreate wires the click listeners, requests the type list and fills the base
 * spinner, whose selection requests the level list for "1" or "2". Each list response refills a
 * string list and rebuilds its spinner adapter, and that adapter's selection listener maps the
 * chosen name back to typeId or levelId. Picking goes through checkPermission, then
 * writePermission or selectPicture, then pickImages, which sets filePath. The add button runs
 * validation, which reads filePath, the level list and both ids when it builds the upload, so the
 * upload carries whatever the earlier callbacks left there.
 */
package com.evlelor.layouts.activity

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evlelor.layouts.R
import com.evlelor.layouts.api.ApiClient
import com.evlelor.layouts.api.ApiInterface
import com.evlelor.layouts.model.AddImg
import com.evlelor.layouts.model.CocLavel
import com.evlelor.layouts.model.CocType
import com.evlelor.layouts.utils.ApplicationLocale
import com.evlelor.layouts.utils.MyPref
import com.evlelor.layouts.utils.URIPathHelper
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class AddImgActivity : AppCompatActivity() {

    /**
     * Path that URIPathHelper resolves from the picked image's URI. It stays null until a pick
     * succeeds, and validation refuses to upload while it is null.
     */
    private var filePath: String? = null

    lateinit var myPref: MyPref

    private lateinit var spinnerLevel : Spinner

    /**
     * base holds the two fixed base labels, while type and level hold the names the spinners show.
     * typeData and levelData keep the last response so the selection listeners can map a shown
     * name back to its id.
     */
    var base :ArrayList<String>? = null
    var type: ArrayList<String>? = null
    var level : ArrayList<String>? = null
    var typeData: CocType? = null
    var levelData: CocLavel? = null

    /**
     * Both stay null until a selection listener finds a matching name, and are overwritten on each
     * selection. Reloading the level list does not reset levelId.
     */
    var levelId : Int? = null
    var typeId : Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_img2)
        ApplicationLocale.setApplicationLocale(this)

        // The lists must exist before any request is enqueued, because the callbacks write to them
        // through type!! and level!!.
        myPref = MyPref(this)
        base = ArrayList()
        type = ArrayList()
        level = ArrayList()
        // Kept in a field because updateLavelAdapter replaces this spinner's adapter on every
        // level response.
        spinnerLevel = findViewById(R.id.spi_add_lavel)




        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        // On API 33 and above the image permission is READ_MEDIA_IMAGES; below that it is
        // WRITE_EXTERNAL_STORAGE. When it is not held, the request goes through writePermission,
        // whose callback opens the picker once it is granted.
        findViewById<ImageView>(R.id.addImg).setOnClickListener {
            if (checkPermission()) {
                selectPicture()
            } else {
                writePermission.launch(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    READ_MEDIA_IMAGES
                else
                    WRITE_EXTERNAL_STORAGE)
            }
        }

        findViewById<ImageView>(R.id.addBack).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btn_add).setOnClickListener {
            validation()
        }

        // When ApiClient.getClient() is null, the type request is skipped and the type spinner stays
        // empty.
        var apiInterface = ApiClient.getClient()?.create(
            ApiInterface::class.java
        )
        // The type list is requested once per creation. Retrofit delivers Android callbacks on the
        // main thread, so the callback may touch the spinner directly; until it arrives, the type
        // spinner has no adapter.
        var call = apiInterface?.doCocType()
        call?.enqueue(object : Callback<CocType> {
            override fun onResponse(call: Call<CocType>, response: Response<CocType>) {
                // An error status has no body and takes the failure path.
                typeData = response.body() ?: return onFailure(call, HttpException(response))
                type?.clear()
                // With 3 entries, i runs 0..3: names 0–2 are added, and i = 3 throws inside the
                // try and is skipped.
                for (i in 0..typeData?.type?.size!!)
                {
                    try
                    {
                        type!!.add(typeData?.type?.get(i)?.type_name!!)
                    }
                    catch (e: Exception){
                        // Skips entries without a name and the index past the end
                    }
                }
                updateTypeAdapter()
            }

            // Both network failures and error statuses (routed here from onResponse) end silently
            // and leave the type spinner as it was.
            override fun onFailure(call: Call<CocType>, t: Throwable) {

            }
        })


        // Position 0 requests levels with "1" and position 1 with "2", as the when below shows.
        base!!.add("Home Base")
        base!!.add("Builder Base")

        var arrayAdapter =
            ArrayAdapter(this,R.layout.simple_spinner_item,base!!)
        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_item)
        findViewById<Spinner>(R.id.spi_base).adapter = arrayAdapter
        // A Spinner reports its initial selection once laid out, so the level list for "1" loads
        // without the user touching this spinner.
        findViewById<Spinner>(R.id.spi_base).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                when(position){
                    0 ->{
                        // Every selection starts a new request, and each response clears and
                        // refills the shared level list. When several are in flight, the one that
                        // arrives last decides the list.
                        var levelCall = apiInterface?.doCocLavel("1")
                        levelCall!!.enqueue(object : Callback<CocLavel> {
                            override fun onResponse(
                                call: Call<CocLavel>,
                                response: Response<CocLavel>
                            ) {
                                levelData = response.body() ?: return onFailure(call, HttpException(response))
                                level?.clear()
                                for (i in 0..levelData?.level?.size!!)
                                {
                                    try
                                    {
                                        level!!.add(levelData?.level?.get(i)?.level_name!!)
                                    }
                                    catch (e: Exception){
                                        // Skips entries without a name and the index past the end
                                    }
                                }
                                // The adapter is rebuilt, but levelId keeps its old value until
                                // the new adapter's listener reports a selection.
                                updateLavelAdapter()
                            }

                            // For an error status, t is the HttpException built in onResponse, so
                            // its message is appended after "Fail".
                            override fun onFailure(call: Call<CocLavel>, t: Throwable) {
                                Toast.makeText(applicationContext, "Fail" + t.message, Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                    // Same flow as position 0, but the request carries "2".
                    1 ->{
                        var levelCall = apiInterface?.doCocLavel("2")
                        levelCall!!.enqueue(object : Callback<CocLavel> {
                            override fun onResponse(
                                call: Call<CocLavel>,
                                response: Response<CocLavel>
                            ) {
                                levelData = response.body() ?: return onFailure(call, HttpException(response))
                                level?.clear()
                                for (i in 0..levelData?.level?.size!!)
                                {
                                    try
                                    {
                                        level!!.add(levelData?.level?.get(i)?.level_name!!)
                                    }
                                    catch (e: Exception){
                                        // Skips entries without a name and the index past the end
                                    }
                                }
                                updateLavelAdapter()
                            }

                            override fun onFailure(call: Call<CocLavel>, t: Throwable) {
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
    }

    /**
     * Runtime grants only exist from API 23 (M), so older devices report true. The permission is
     * chosen by API level exactly as in the click listener.
     */
    private fun checkPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.checkSelfPermission(
                this,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    READ_MEDIA_IMAGES
                else
                    WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Acts only on RESULT_OK with result data. If the path cannot be resolved, filePath stays
     * null; decodeFile then returns null and the preview is cleared rather than filled.
     */
    private val pickImages =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val uriPathHelper = URIPathHelper()
                if (result.data != null) {
                    filePath = uriPathHelper.getPath(this, result.data!!.data!!)
                    Log.d("FilePath::", "$filePath")
                    val myBitmap = BitmapFactory.decodeFile(filePath.toString())
                    findViewById<ImageView>(R.id.addImg).setImageBitmap(myBitmap)
                }
            }
        }

    /**
     * A denial does nothing further; the next tap on the image asks again.
     */
    private val writePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)
            }
            if (granted) {
                selectPicture()
            }
        }

    /**
     * Builds a fresh adapter over the level list. Its listener turns the chosen text back into an
     * id by scanning levelData.level for an equal level_name. Example: with names ["A","B"],
     * choosing position 1 gives "B", which matches entry 1, so levelId becomes that entry's id
     * converted with toInt().
     */
    fun updateLavelAdapter(){
        val arrayAdapter =
            ArrayAdapter(this, R.layout.simple_spinner_item, level!!)
        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_item)
        spinnerLevel.adapter = arrayAdapter
        spinnerLevel.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {

                // With an empty list the range is 0..-1, so nothing matches. With duplicate names,
                // the last matching entry's id wins.
                for (i in 0..levelData?.level?.size!!.minus(1)) {
                    if (arrayAdapter.getItem(position)
                            .equals(levelData?.level?.get(i)?.level_name)
                    ) {

                        levelId = levelData?.level?.get(i)?.id?.toInt()!!

                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                Toast.makeText(applicationContext, "Data Not Found", Toast.LENGTH_SHORT)
                    .show()
            }
        }


    }

    /**
     * Same scheme as updateLavelAdapter, but for the type spinner; it writes typeId from
     * typeData.type.
     */
    private fun updateTypeAdapter() {
        val arrayAdapter =
            ArrayAdapter(this, R.layout.simple_spinner_item, type!!)
        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_item)
        findViewById<Spinner>(R.id.spi_add_type).adapter = arrayAdapter
        findViewById<Spinner>(R.id.spi_add_type).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {

                for (i in 0..typeData?.type?.size!!.minus(1)) {
                    if (arrayAdapter.getItem(position).equals(typeData?.type?.get(i)?.type_name)) {

                        typeId = typeData?.type?.get(i)?.id?.toInt()!!

                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                Toast.makeText(applicationContext, "Data Not Found", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure with a single message: image, title field,
     * description field, the activity's own title property, then a non-empty level list. typeId
     * and levelId are not checked here, and the nested ifs repeat the same conditions before
     * building the request.
     */
    private fun validation() {


        if (filePath == null){
            Toast.makeText(applicationContext, "Place Choose Image", Toast.LENGTH_LONG).show()
        }
        else if (findViewById<EditText>(R.id.edt_add_tital).text.toString().length==0){
            findViewById<EditText>(R.id.edt_add_tital).error = " Title Is Required"
        }else if (findViewById<EditText>(R.id.edt_add_dis).text.toString().length==0) {
            findViewById<EditText>(R.id.edt_add_dis).error = "DescRiption Is Required"
        }else if (title.length==0) {

            Toast.makeText(applicationContext, "Place Choose Tital", Toast.LENGTH_LONG).show()

        }else if (level!!.isEmpty()){
            Toast.makeText(applicationContext, "Place Choose Lavel", Toast.LENGTH_LONG).show()
        }
        else{

            if ((filePath != null)&&(findViewById<EditText>(R.id.edt_add_tital).text.toString().length>0)){
                if (title.length>0){
                 if((level!!.isNotEmpty()) && (findViewById<EditText>(R.id.edt_add_dis).text.toString().length>0)){

                     val apiInterface = ApiClient.getClient()?.create(
                         ApiInterface::class.java
                     )
                     // User identity comes from the "USER_DATA" preferences; a missing key yields
                     // "".
                     val sh = applicationContext?.getSharedPreferences("USER_DATA", AppCompatActivity.MODE_PRIVATE)
                     val uuid: String? = sh?.getString("UUID", "")
                     val userId: String? = sh?.getString("ID", "")
                     // The picked file is sent whole as the part named "image", under its own file
                     // name.
                     val file = File(filePath!!)
                     val fileBody = RequestBody.create(MediaType.parse("application/json"), file)
                     val filePart = MultipartBody.Part.createFormData("image",file.name, fileBody)

                     // show() is paired with dismiss() in both callbacks below, so every outcome
                     // of the request reaches one of them.
                     myPref.show()
                     // The parts must follow the parameter order of doImgAdd: userId, uuid,
                     // description, title, the fixed "1", levelId, typeId, the image, then the URL
                     // field. When no level or type has been matched, levelId or typeId is still
                     // null and its toString() sends the text "null".
                     var call = apiInterface?.doImgAdd(RequestBody.create(MediaType.parse("application/json"),  userId),
                         RequestBody.create(MediaType.parse("application/json"), uuid),
                         RequestBody.create(MediaType.parse("application/json"), findViewById<EditText>(R.id.edt_add_dis).text.toString()),
                         RequestBody.create(MediaType.parse("application/json"), findViewById<EditText>(R.id.edt_add_tital).text.toString()),
                         RequestBody.create(MediaType.parse("application/json"), "1"),

                         RequestBody.create(MediaType.parse("application/json"),  levelId.toString()),

                         RequestBody.create(MediaType.parse("application/json"),  typeId.toString()),
                         filePart,  RequestBody.create(MediaType.parse("application/json"),  findViewById<EditText>(R.id.edt_edit_url).text.toString()))

                     // A body with status 1 shows the message, opens DashboardActivity with DATA
                     // "1" and finishes this screen. Any other status only shows the message. A
                     // null body (error status) ends after dismiss with no message.
                     call!!.enqueue(object : Callback<AddImg> {
                         override fun onResponse(call: Call<AddImg>, response: Response<AddImg>) {
                             val addImg = response.body()
                             myPref.dismiss()
                             if (addImg != null) {
                                 if (addImg.status == 1)
                                 {
                                     Toast.makeText(applicationContext, addImg.message, Toast.LENGTH_LONG).show()
                                     startActivity(Intent(applicationContext, DashboardActivity::class.java).putExtra("DATA","1"))
                                     finish()
                                 }
                                 else
                                 {
                                     Toast.makeText(applicationContext, addImg.message, Toast.LENGTH_LONG).show()
                                 }
                             }

                         }

                         // Shows the exception's toString(), so its class name appears along with
                         // the message.
                         override fun onFailure(call: Call<AddImg>, t: Throwable) {
                             myPref.dismiss()
                             Toast.makeText(applicationContext, t.toString(),Toast.LENGTH_LONG).show()
                         }
                     })

                 }

                }
            }

        }

    }



    /**
     * Acts only on request code 2, opening the picker when the first result is granted. It reads
     * grantResults[0] without checking its length.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            2 -> if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectPicture()
            }
        }
    }

    private fun selectPicture() {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/png", "image/jpg","image/jpeg"))
        intent.type = "image/*"
        pickImages.launch(intent)
    }
}
