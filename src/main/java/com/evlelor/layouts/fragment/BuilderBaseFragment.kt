/*
 * Shows a grid built from the doCocLavel reply with flag "2" and sends taps through an
 * interstitial ad before opening the chosen screen. onCreateView inflates the layout, calls
 * MyPref's show and enqueues the request. Both callbacks call dismiss, and a successful reply
 * fills the RecyclerView with a BuilderBaseAdapter. onStart asks AddManager to load an
 * interstitial, and clicked asks it to show one and starts the adapter's intent from its first and
 * third callbacks.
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
import retrofit2.HttpException
import retrofit2.Response

/**
 * Bundle keys that newInstance writes and onCreate reads, so both sides must use the same strings.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class BuilderBaseFragment : Fragment() {

    private lateinit var myIntent: Intent
    private var param1: String? = null
    private var param2: String? = null
   lateinit var myPref: MyPref

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The callback captures this view and sets up the grid on it when the reply arrives, which
        // can be after onCreateView has returned.
        var view: View = inflater!!.inflate(R.layout.fragment_builder_base, container, false)
        myPref = MyPref(requireActivity())
        myPref.show()
        val apiInterface: ApiInterface? = ApiClient.getClient()?.create(ApiInterface::class.java)

        // The same flag "2" is also handed to the adapter, so both must change together.
        apiInterface?.doCocLavel("2")!!.enqueue(object : Callback<CocLavel> {
            override fun onFailure(call: Call<CocLavel>, t: Throwable) {
                myPref.dismiss()
                t.printStackTrace()
            }
            override fun onResponse(call: Call<CocLavel>, response: Response<CocLavel>) {
                myPref.dismiss()
                // A fragment that was switched away from has no context or resources left to fill
                // its grid with.
                if (!isAdded) return
                // A reply without a body, such as an HTTP error status, is wrapped in
                // HttpException and passed to onFailure. That calls dismiss a second time and
                // prints the trace, and the grid stays empty.
                var cocLavel: CocLavel = response.body() ?: return onFailure(call, HttpException(response))
                Log.d("TAG",cocLavel.level.toString())
                // The column count comes from the grids integer resource, so it can differ between
                // device configurations.
                view.findViewById<RecyclerView>(R.id.recy_bilderBase).layoutManager = GridLayoutManager(requireContext(),resources.getInteger(R.integer.grids))
                // The adapter reports taps as an Intent through this lambda, and clicked decides
                // when to start it.
                view.findViewById<RecyclerView>(R.id.recy_bilderBase).adapter = BuilderBaseAdapter(cocLavel,requireActivity(),"2"){
                    clicked(it)
                }
            }
        })


        return view
    }



    override fun onStart() {
        super.onStart()

        // This runs on every start, so an ad can be loading before the user taps an item.
        AddManager.loadInterstitialAdds(requireActivity(), {}, {})
    }

    /**
     * The intent is kept in a field for the ad callbacks; the second callback does nothing, so in
     * that case the intent is never started.
     */
    fun clicked(intent: Intent) {
        myIntent = intent
        AddManager.showInterstitialAdds(requireActivity(), {
            startActivity(myIntent)
        }, { }, {
            startActivity(myIntent)
        })

    }

    /**
     * The two strings go into arguments, which survive fragment recreation, and onCreate reads
     * them back.
     */
    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            BuilderBaseFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
