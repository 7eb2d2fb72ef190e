package com.evlelor.layouts.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlelor.layouts.R
import com.evlelor.layouts.adpter.LayoutAdapter
import com.evlelor.layouts.api.ApiClient
import com.evlelor.layouts.api.ApiInterface
import com.evlelor.layouts.model.LayoutModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [Layout.newInstance] factory method to
 * create an instance of this fragment.
 */
class Layout : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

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
        // Only inflates the layout; the list is filled from the network in onStart.
        return inflater.inflate(R.layout.fragment_layout, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The request runs on every onStart, so the list is fetched again each time the fragment
        // becomes visible.
        ApiClient.getClient()?.create(ApiInterface::class.java)!!.doTownHallImg("2").enqueue(object : Callback<LayoutModel>{
            override fun onFailure(call: Call<LayoutModel>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(call: Call<LayoutModel>, response: Response<LayoutModel>) {
                // The body may be null; it goes to LayoutAdapter as it is.
                var model=response.body()
                // Retrofit delivers this callback on the main thread after the request completes.
                // Once the view is gone, nothing is set. The grid is fixed at two columns, unlike
                // the resource-based count on the home screen.
                view?.findViewById<RecyclerView>(R.id.recy_layout)?.layoutManager=GridLayoutManager(requireActivity(),2)
                view?.findViewById<RecyclerView>(R.id.recy_layout)?.adapter=LayoutAdapter(model,requireActivity())
            }
        })
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment Layout.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Layout().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
