/*
 * Shows either the signed-in user's own image list or their favourites list in one RecyclerView,
 * switched by a two-tab bar. Credentials come from the USER_DATA shared preferences. If either one
 * is empty, onActivityCreated shows the login and register panel and starts no load. getMyList and
 * getFav each show a progress dialog and fetch asynchronously through the ApiInterface built from
 * ApiClient. On a response they swap the recycler's adapter, and tabPos records which list tab
 * changes and onResume reload. Item clicks go through clicked, which shows an interstitial ad
 * before starting the item's intent, and favourite removals go through disLike.
 */
package com.evlelor.layouts.fragment

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.evlelor.layouts.R
import com.evlelor.layouts.activity.AddImageTapActivity
import com.evlelor.layouts.activity.LoginActivity
import com.evlelor.layouts.activity.RegisterActivity
import com.evlelor.layouts.adpter.FavAdapter
import com.evlelor.layouts.adpter.MyListAdapter
import com.evlelor.layouts.api.ApiClient
import com.evlelor.layouts.api.ApiInterface
import com.evlelor.layouts.model.FavModel
import com.evlelor.layouts.model.MyImgList
import com.evlelor.layouts.utils.AddManager
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.clearFindViewByIdCache
import kotlinx.android.synthetic.main.fragment_my_l_ist.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class MyLIst : Fragment(), TabLayout.OnTabSelectedListener  {
    /**
     * Set only by a successful my-list response. onCreateView and getFav clear it.
     */
    var data: MyImgList? = null
    var adpter: MyListAdapter? = null
    var favAdapter: FavAdapter? = null
    var favModel: FavModel? = null
    /**
     * Read in onActivityCreated. onResume loads a list whenever at least one of the two is
     * non-empty.
     */
    var uuid = ""
    var userId = ""
    /**
     * Holds the intent from the latest clicked call so the ad callbacks can start it later.
     */
    private lateinit var myIntent: Intent
    /**
     * 0 means the my-list tab and 1 means favourites. No other value triggers a load.
     */
    private var tabPos:Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        data=null
        // The new view's tab bar starts on its first tab.
        tabPos = 0
        val rootView = inflater.inflate(R.layout.fragment_my_l_ist, container, false)
        // Starts loading an interstitial ad with two empty callbacks.
        AddManager.loadInterstitialAdds(requireActivity(), {}, {})

        return rootView
    }

    /**
     * Runs after onCreateView has returned the root view, so the synthetic view references below
     * resolve against it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val sharedPref = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // orEmpty turns a null result into an empty string, so the fields are never null.
        uuid = sharedPref?.getString("UUID", "").orEmpty()
        userId = sharedPref?.getString("ID", "").orEmpty()

        // For example, a stored ID of "5" with no UUID still takes this branch and shows the
        // sign-in panel.
        if (userId.isNullOrEmpty() || uuid.isNullOrEmpty()){
            lin_mylist.visibility = View.VISIBLE
            len_tab.visibility = View.GONE
            iconAdd.visibility = View.GONE
            nolistdata.visibility = View.GONE

        }else {
            lin_mylist.visibility = View.GONE
            nolistdata.visibility = View.VISIBLE

            getMyList()
            // The listener is registered only for signed-in users, so tab changes do nothing
            // otherwise.
            tab_mylist.addOnTabSelectedListener(this)
        }

        iconAdd.setOnClickListener {
            this.startActivity(Intent(requireActivity(), AddImageTapActivity::class.java))
            clearFindViewByIdCache()
        }
        txt_register.setOnClickListener {
            this.startActivity(Intent(requireActivity(), RegisterActivity::class.java))
        }
        txt_login.setOnClickListener {
            this.startActivity(Intent(requireActivity(), LoginActivity::class.java))
        }

    }

    /**
     * Loads the user's own images into recy and builds a new MyListAdapter each time a non-empty
     * list arrives.
     */
    private fun getMyList() {
        recy_fav.visibility = View.GONE
        val dialog = ProgressDialog(requireActivity())
        dialog.show()
        dialog.setContentView(R.layout.progress)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val apiInterface = ApiClient.getClient()?.create(
            ApiInterface::class.java
        )
        // Re-reads the credentials into locals, which shadow the uuid and userId fields.
        val sharedPref = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        val uuid = sharedPref?.getString("UUID", "")
        val userId = sharedPref?.getString("ID", "")

        // Throws NullPointerException if ApiClient.getClient() is null.
        val call = apiInterface?.doMyList(userId, uuid)!!
        call.enqueue(object: Callback<MyImgList?> {
            override fun onFailure(call: Call<MyImgList?>, t: Throwable) {
                // A network error only closes the dialog, and the views keep their previous state.
                dialog.dismiss()
            }

            override fun onResponse(call: Call<MyImgList?>, response: Response<MyImgList?>) {
                // The dialog is dismissed before the isAdded check, so it closes even when the
                // fragment has gone.
                dialog.dismiss()
                // A list that was switched away from has no views left to fill.
                if (!isAdded) return
                // An error status has no body and takes the failure path.
                data = response.body() ?: return onFailure(call, HttpException(response))



                // Only a non-null, empty user_image list counts as empty; any other result takes
                // the adapter branch.
                if (data?.user_image?.isEmpty() == true) {
                    nolistdata.visibility = View.VISIBLE
                    nolistdata?.text = "Click on '+' to Add \n New Base in The Community."
                    recy?.visibility = View.GONE

                } else {
                    nolistdata.visibility = View.GONE
                    recy?.visibility = View.VISIBLE

                    recy?.layoutManager =
                        GridLayoutManager(requireActivity(), 1)
                    // The adapter's click callback goes through clicked, so an ad can run before
                    // navigation.
                    adpter = MyListAdapter(data!!, requireActivity())
                    {
                        clicked(it)
                    }
                    recy?.adapter = adpter
                    adpter!!.notifyDataSetChanged()
                }


            }
        })

        // This runs right after enqueue and before this call's response, so data here is whatever
        // an earlier my-list response left.
        if (data!=null){
            adpter!!.notifyDataSetChanged()
        }

    }



    /**
     * Loads the favourites into the same recy view. Clearing data first makes getMyList's
     * post-enqueue check skip until a new my-list response arrives.
     */
    private        fun getFav() {
        data=null
        recy.visibility = View.GONE
        val dialog = ProgressDialog(requireActivity())
        dialog.show()
        dialog.setContentView(R.layout.progress)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val apiInterface = ApiClient.getClient()?.create(
            ApiInterface::class.java
        )
        val sharedPref = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        val uuid = sharedPref?.getString("UUID", "")
        val userId = sharedPref?.getString("ID", "")

        apiInterface?.doFavrit(userId, uuid)?.enqueue(object : Callback<FavModel?> {
            override fun onFailure(call: Call<FavModel?>, t: Throwable) {
                dialog.dismiss()
            }

            override fun onResponse(call: Call<FavModel?>, response: Response<FavModel?>) {
                dialog.dismiss()
                if (!isAdded) return
                // Response.body() is null for unsuccessful responses, which take the failure path.
                favModel = response.body() ?: return onFailure(call, HttpException(response))

                // recy was hidden at the start of this method, so on an empty list only the
                // message is visible.
                if (favModel?.favourite!!.size > 0) {
                    nolistdata.visibility = View.GONE
                    recy?.visibility = View.VISIBLE

                    recy?.layoutManager =
                        GridLayoutManager(requireActivity(), 1)
                    // The first callback starts an item's intent through clicked. The second
                    // reports a removed position to disLike.
                    favAdapter = FavAdapter(
                        favModel!!,
                        requireActivity(),
                        { clicked(it) },
                        { disLike(it) })
                    recy?.adapter = favAdapter
                    favAdapter!!.notifyDataSetChanged()
                } else {
                    nolistdata.visibility = View.VISIBLE
                    nolistdata?.text = "No Result your Favourite List \n Please Add "
                }
            }
        })
    }
            /**
             * Removes the favourite at index i, which must lie in 0 until size, and refreshes the
             * adapter. For example, removing the only item leaves size 0 and shows the empty
             * message.
             */
            internal fun disLike(i:Int){
                favModel!!.favourite.removeAt(i)
                favAdapter!!.notifyDataSetChanged()
                if (favModel!!.favourite.size==0){
                    nolistdata.visibility = View.VISIBLE
                    nolistdata?.text = "No Result your Favourite List \n Please Add "
                }else{
                    nolistdata.visibility = View.GONE
                }
            }

    /**
     * Runs on every resume, including the first one after onActivityCreated, and reloads the list
     * of the current tab.
     */
    override fun onResume() {
        super.onResume()
        if (userId.length>0 || uuid.length>0) {
            if (tabPos==0){
                getMyList()
            }else if(tabPos==1){
                getFav()
                }
            }
    }

    /**
     * Stores the intent and asks AddManager to show an interstitial. The first and third callbacks
     * both start the stored intent, and the second does nothing.
     */
    internal fun clicked(it: Intent) {
        myIntent = it
        AddManager.showInterstitialAdds(
            requireActivity(),
            { startActivity(myIntent) },
            {},
            { startActivity(myIntent) })
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // tabPos is set before loading so that a later onResume reloads the same tab.
        tabPos = tab?.position!!
        if (tab?.position!! == 0){
            getMyList()

        }else if (tab?.position!! == 1){
            getFav()
        }
    }

    /**
     * No work is needed here because selecting the next tab does the loading.
     */
    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    /**
     * Reselecting the current tab does not reload it.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
