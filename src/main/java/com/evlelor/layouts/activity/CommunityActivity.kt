/*
 * Shows a filterable community list: a type spinner, a level spinner, two tabs ("latest" or
 * "top_all") and a search box each narrow the same listing request. On creation it fetches the
 * type list and then the level list, fills both spinners, and each spinner or tab choice calls
 * apiCall, which posts its result into data; the observer in onCreate then builds an adapter or
 * shows the no-data layout. Search text changes skip data and set an adapter straight from their
 * own request. keyword, levelId, typeId and flag are shared by every path and sent as they stand
 * when the request is made, while myPref's show/dismiss wraps the type-then-level load and each
 * search request.
 */
package com.evlelor.layouts.activity

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evlelor.layouts.R
import com.evlelor.layouts.adpter.CommunityAdapter
import com.evlelor.layouts.api.ApiClient
import com.evlelor.layouts.api.ApiInterface
import com.evlelor.layouts.model.CocLavel
import com.evlelor.layouts.model.CocType
import com.evlelor.layouts.model.CommunityArray
import com.evlelor.layouts.utils.ApplicationLocale
import com.evlelor.layouts.utils.MyPref
import com.google.android.material.tabs.TabLayout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class CommunityActivity : AppCompatActivity() {
    private lateinit var coroutineScope: CoroutineScope
    /**
     * Spinner labels in display order; after loading, entry 0 is always the synthetic "All".
     */
    var type: ArrayList<String>? = null
    /**
     * Level names in server order, minus any entry whose name was null.
     */
    var lavel: ArrayList<String>? = null
    var typeData: CocType? = null
    var levelData: CocLavel? = null
    /**
     * An empty typeId means no type filter; choosing "All" resets it to this.
     */
    var typeId = ""
    /**
     * Stays null when the intent has no "L_id", and then requests send levelId.toString(), which
     * is the text "null".
     */
    var levelId: Int? = null
    var flag: String? = ""
    private var communityAdapter: CommunityAdapter? = null
    /**
     * Tab 0 sets "latest" and tab 1 sets "top_all"; later spinner choices reuse whichever is
     * current.
     */
    var keyword = "latest"
    /**
     * Written only by apiCall and read only by the observer registered at the end of onCreate.
     */
    var data: MutableLiveData<CommunityArray> = MutableLiveData()
    /**
     * When true, the observer builds a fresh adapter; when false, it sets this back to true and
     * refreshes the existing adapter, which then must already exist.
     */
    private var replaceAdapter = true
    lateinit var myPref: MyPref

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community)

        coroutineScope = CoroutineScope(Dispatchers.Main)

        ApplicationLocale.setApplicationLocale(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        type = ArrayList()
        lavel = ArrayList()

        flag = intent.getStringExtra("Flag")
        // "L_id" must hold a decimal integer if present, since toInt throws on any other text.
        levelId = intent.getStringExtra("L_id")?.toInt()

        myPref = MyPref(this)
        val apiService = ApiClient.getClient()?.create(ApiInterface::class.java)
        // apiCall reads the same "UUID" and "ID" keys again for each request.
        val sp = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        val uuidd = sp?.getString("UUID", "")
        val id = sp?.getString("ID", "")

        // Starts in tab mode; txt_serCom swaps to the search row and the search close listener
        // swaps back.
        findViewById<LinearLayout>(R.id.len_tab).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.back_commnity).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.txt_serCom).setOnClickListener {
            findViewById<LinearLayout>(R.id.len_tab).visibility = View.GONE
            findViewById<LinearLayout>(R.id.len_search).visibility = View.VISIBLE
        }

        // Only a change of tab re-queries, using the current level, type and flag; reselecting the
        // open tab does nothing.
        findViewById<TabLayout>(R.id.tabLayout).setOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    if (tab.position == 0) {
                        keyword = "latest"
                        apiCall(keyword, levelId.toString(), typeId, flag.toString())
                    } else if (tab.position == 1) {
                        keyword = "top_all"
                        apiCall(keyword, levelId.toString(), typeId, flag.toString())
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // Load the type list, then the level list, off the creation path
        coroutineScope.launch {
            loadTypeData()
        }

        findViewById<SearchView>(R.id.search_com).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // Each keystroke sends its own request with page "0", the typed text as the second
            // argument and an empty keyword, so the tab keyword is ignored while searching.
            override fun onQueryTextChange(newText: String?): Boolean {
                var call: Call<CommunityArray>? = null
                // call is built only when a user id and an API service both exist, and the enqueue
                // below depends on that.
                if (id != null && apiService != null) {
                    call = apiService.doCommunityList(
                        "0",
                        newText.toString(),
                        "",
                        levelId.toString(),
                        id,
                        uuidd,
                        typeId,
                        flag.toString()
                    )
                }
                myPref.show()
                call!!.enqueue(object : Callback<CommunityArray> {
                    override fun onResponse(
                        call: Call<CommunityArray>,
                        response: Response<CommunityArray>
                    ) {
                        // An error status has no body and takes the failure path.
                        val data: CommunityArray? = response.body() ?: return onFailure(call, HttpException(response))
                        myPref.dismiss()

                        // Only an empty list shows the no-data layout; a null community list falls
                        // through to the else branch and is handed to the adapter.
                        if (data?.community?.size == 0) {
                            findViewById<RelativeLayout>(R.id.nodata).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.recy_CommunityList).visibility =
                                View.GONE
                        } else {
                            findViewById<RelativeLayout>(R.id.nodata).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.recy_CommunityList).visibility =
                                View.VISIBLE
                            // Search results always use one column, replacing the two-column
                            // layout chosen below for tablets.
                            findViewById<RecyclerView>(R.id.recy_CommunityList).layoutManager =
                                GridLayoutManager(this@CommunityActivity, 1)
                            findViewById<RecyclerView>(R.id.recy_CommunityList).adapter =
                                CommunityAdapter(
                                    data,
                                    this@CommunityActivity
                                )
                        }
                    }

                    override fun onFailure(call: Call<CommunityArray>, t: Throwable) {
                        myPref.dismiss()
                        t.printStackTrace()
                    }
                })
                // Returning true marks the text change as handled by this listener.
                return true
            }
        })

        // Returning true stops SearchView's default close behaviour, so only the layout swap below
        // happens.
        findViewById<SearchView>(R.id.search_com).setOnCloseListener{
            findViewById<LinearLayout>(R.id.len_tab).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.len_search).visibility = View.GONE
            findViewById<TextView>(R.id.txtnodata).visibility = View.GONE
            true
        }


        // At 600dp smallest width or more the list gets two columns, so a 720dp tablet gets 2 and
        // a 411dp phone gets 1.
        if (isTablet(applicationContext)) {
            Log.d("Android_table", "table")
            findViewById<RecyclerView>(R.id.recy_CommunityList).layoutManager =
                GridLayoutManager(this@CommunityActivity, 2)
        } else {
            Log.d("Android_phone", "phone")
            findViewById<RecyclerView>(R.id.recy_CommunityList).layoutManager =
                GridLayoutManager(this@CommunityActivity, 1)
        }

        // community must be non-null for every posted value, or the !! throws inside the observer.
        data.observe(this) { communities ->
            if (communities.community!!.isNotEmpty()) {
                if (replaceAdapter) {
                    communityAdapter = CommunityAdapter(communities, this)
                    findViewById<RecyclerView>(R.id.recy_CommunityList).adapter = communityAdapter
                } else {
                    replaceAdapter = true
                    communityAdapter!!.notifyDataSetChanged()
                }
                findViewById<RelativeLayout>(R.id.nodata).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recy_CommunityList).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.nodata).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recy_CommunityList).visibility = View.GONE
            }
        }
    }

    fun isTablet(context: Context): Boolean {
        return context.resources.configuration.smallestScreenWidthDp >= 600
    }

    /**
     * Shows the dialog but leaves it open on success; loadLevelData dismisses it when the level
     * request answers.
     */
    private fun loadTypeData() {
        myPref.show()
        val apiService = ApiClient.getClient()?.create(ApiInterface::class.java)
        val call = apiService?.doCocType()
        call?.enqueue(object : Callback<CocType> {
            override fun onResponse(call: Call<CocType>, response: Response<CocType>) {
                // An error status has no body and takes the failure path, which closes the dialog.
                typeData = response.body() ?: return onFailure(call, HttpException(response))
                type?.clear()

                // For an empty type list lastIndex is -1, so 0..-1 runs zero times and the spinner
                // holds only "All"; a null list makes lastIndex null and the !! below throws.
                val lastIndex = typeData?.type?.size?.minus(1)
                type!!.add("All")
                for (i in 0..(lastIndex!!)) {
                    // A null type_name throws and that entry is skipped, so spinner positions can
                    // drift from typeData indexes; selection therefore matches by name, not
                    // position.
                    try {
                        type!!.add(typeData?.type?.get(i)?.type_name!!)
                    } catch (_: Exception) {
                    }
                }
                // The type spinner is filled before the level request starts, and giving a spinner
                // an adapter normally makes Android report its first item as selected, which can
                // start a list request with "All".
                updateTypeAdapter()
                loadLevelData()
            }

            override fun onFailure(call: Call<CocType>, t: Throwable) {
                myPref.dismiss()
            }
        })
    }

    private fun loadLevelData() {
        val apiService = ApiClient.getClient()?.create(ApiInterface::class.java)
        val call = apiService?.doCocLavel(flag)
        call!!.enqueue(object : Callback<CocLavel> {
            override fun onResponse(call: Call<CocLavel>, response: Response<CocLavel>) {
                // Dismisses before checking the body; an error status then runs onFailure, which
                // dismisses again.
                myPref.dismiss()
                levelData = response.body() ?: return onFailure(call, HttpException(response))
                lavel?.clear()
                // Same -1 rule as the type list: no levels gives an empty spinner and no loop
                // passes.
                val lastIndex = levelData?.level?.size?.minus(1)
                for (i in 0..(lastIndex!!)) {
                    try {
                        lavel!!.add(levelData?.level?.get(i)?.level_name!!)
                    } catch (_: Exception) {
                    }
                }
                updateLavelAdapter()
            }

            override fun onFailure(call: Call<CocLavel>, t: Throwable) {
                myPref.dismiss()
            }
        })
    }

    private fun updateLavelAdapter() {
        if (lavel != null) {
            val adapter = ArrayAdapter(this, R.layout.simple_spinner_item, lavel!!)
            adapter.setDropDownViewResource(R.layout.simple_spinner_item)
            findViewById<Spinner>(R.id.spi_clevel).adapter = adapter
            val lastIndex = levelData?.level?.size?.minus(1)
            // Every level is checked, so if several share the id, the last match sets the
            // selection.
            for (i in 0..lastIndex!!) {
                // Compared as strings, so a levelId of 5 matches an entry whose id is "5"; the
                // spinner then opens on that level's name.
                if (levelId.toString() == levelData?.level?.get(i)?.id) {
                    findViewById<Spinner>(R.id.spi_clevel).setSelection(adapter.getPosition(levelData?.level?.get(i)?.level_name))
                }
            }
            findViewById<Spinner>(R.id.spi_clevel).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Every level whose name equals the chosen label sets levelId and sends a
                        // request, so duplicate names send one request each; the matched id must
                        // parse as an integer.
                        val lastIndex = levelData?.level?.size?.minus(1)
                        for (i in 0..(lastIndex!!)) {
                            if (adapter.getItem(position) == levelData?.level?.get(i)?.level_name) {
                                levelId = levelData?.level?.get(i)?.id?.toInt()!!
                                apiCall(keyword, levelId.toString(), typeId, flag.toString())
                            }
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        // Shown only if the spinner reports no selection, for example when its
                        // adapter becomes empty.
                        Toast.makeText(applicationContext, "Data Not Found", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
        }
    }

    private fun updateTypeAdapter() {
        if (type != null) {
            val adapter : ArrayAdapter<String> = ArrayAdapter(this@CommunityActivity, R.layout.simple_spinner_item, type!!)
            adapter.setDropDownViewResource(R.layout.simple_spinner_item)
            findViewById<Spinner>(R.id.spi_ctype).adapter = adapter
            findViewById<Spinner>(R.id.spi_ctype).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        val lastIndex = typeData?.type?.size?.minus(1)
                        // Compared by text, so a server type literally named "All" also clears the
                        // filter.
                        if (adapter.getItem(position) == "All") {
                            typeId = ""
                            apiCall(keyword, levelId.toString(), "", flag.toString())
                        } else {
                            for (i in 0..(lastIndex!!)) {
                                if (adapter.getItem(position) == typeData?.type?.get(i)?.type_name) {
                                    // Kept in the field so later tab and level changes send the
                                    // same type filter.
                                    typeId = typeData?.type?.get(i)?.id!!
                                    apiCall(keyword, levelId.toString(), typeId, flag.toString())
                                }
                            }
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        Toast.makeText(applicationContext, "Data Not Found", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
        }
    }

    /**
     * The flag parameter hides the field of the same name, and every caller passes
     * flag.toString(), so a null field is sent as "null". Prefs are reread on each call, the
     * search text argument is empty and the keyword goes third.
     */
    fun apiCall(kayword: String, lavelId: String, typeId: String, flag: String) {
        val sp = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        val uuidd = sp?.getString("UUID", "")
        val id = sp?.getString("ID", "")
        val apiService = ApiClient.getClient()?.create(ApiInterface::class.java)

        var call: Call<CommunityArray>? = null
        if (id != null && apiService != null) {
            call = apiService.doCommunityList("0", "", kayword, lavelId, id, uuidd, typeId, flag)
        }
        call!!.enqueue(object : Callback<CommunityArray> {
            override fun onResponse(call: Call<CommunityArray>, response: Response<CommunityArray>) {
                // A missing body goes to onFailure, which only prints the error, so data keeps its
                // old value and the list stays as it was.
                data.value = response.body() ?: return onFailure(call, HttpException(response))
            }

            override fun onFailure(call: Call<CommunityArray>, t: Throwable) {
                t.printStackTrace()
            }
        })
    }
}
