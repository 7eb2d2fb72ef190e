/*
 * Shows a grid of entries for level "1" fetched over the network, and turns taps on them into
 * screen launches that an interstitial ad can come before. onCreateView calls myPref.show(),
 * enqueues the request and returns the inflated view straight away. The Retrofit callback then
 * calls myPref.dismiss() on both success and failure, and on success attaches the grid layout and
 * a BuilderBaseAdapter. The adapter hands each tap back as an Intent to clicked. onStart loads the
 * interstitial ahead of time so that clicked can show it.
 */
package com.evlelor.layouts.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlelor.layouts.R
import com.evlelor.layouts.adpter.BuilderBaseAdapter
import com.evlelor.layouts.api.ApiClient
import com.evlelor.layouts.api.ApiInterface
import com.evlelor.layouts.model.CocLavel
import com.evlelor.layouts.utils.AddManager
import com.evlelor.layouts.utils.MyPref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [HomeBaseFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class HomeBaseFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    lateinit var myPref: MyPref
    private lateinit var myIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view=inflater.inflate(R.layout.fragment_home_base, container, false)
        // Created per view, so show() and the dismiss() calls in both callbacks act on the same
        // instance for this request.
        myPref= MyPref(requireActivity())
        myPref.show()
        ApiClient.getClient()?.create(ApiInterface::class.java)?.doCocLavel("1")!!.enqueue(object :
            Callback<CocLavel> {
            override fun onFailure(call: Call<CocLavel>, t: Throwable) {
                myPref.dismiss()
            }

            // Runs after onCreateView has returned, so it captures the local view instead of
            // reading the fragment's view property.
            override fun onResponse(call: Call<CocLavel>, response: Response<CocLavel>) {
                myPref.dismiss()
                try {
                    // body() is null for a non-success response, so the !! throws and the catch
                    // below logs it, leaving the grid without an adapter.
                    val cocLavel:CocLavel=response.body()!!
                    Log.d("TAG", cocLavel.level.toString())
                    // The column count comes from an integer resource, so resource qualifiers can
                    // give it different values per configuration.
                    view.findViewById<RecyclerView>(R.id.recy_homeBase).layoutManager=GridLayoutManager(requireActivity(),resources.getInteger(R.integer.grids))
                    // The "1" passed here matches the level sent in the request, and every tap in
                    // the adapter is routed to clicked.
                    view.findViewById<RecyclerView>(R.id.recy_homeBase).adapter=BuilderBaseAdapter(cocLavel,requireActivity(),"1"){ clicked(it) }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
        })
        return  view
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including returns from a launched screen, so a fresh interstitial
        // can be requested before the next tap.
        AddManager.loadInterstitialAdds(requireActivity(),{},{})

    }

    fun clicked(intent: Intent) {
        // Kept in a field so the ad callbacks, which may run later, launch the last tapped intent.
        myIntent=intent
        // The first and last lambdas both start the activity and the middle one is empty, so the
        // screen opens on either of those two outcomes.
        AddManager.showInterstitialAdds(requireActivity(), { startActivity(myIntent) },{},{
            startActivity(myIntent)
        })

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment HomeBaseFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            HomeBaseFragment().apply {
                // The bundle is kept across fragment recreation and read back in onCreate.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
