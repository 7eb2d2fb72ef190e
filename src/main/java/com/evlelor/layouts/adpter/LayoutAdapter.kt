/*
 * Shows each townhall entry of a LayoutModel as one image in a list, loading main_image with Glide
 * and the prog drawable as a thumbnail until it arrives.
 */
package com.evlelor.layouts.adpter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evlelor.layouts.R
import com.evlelor.layouts.model.LayoutModel

class LayoutAdapter(var data: LayoutModel?, var context: FragmentActivity?) :
    RecyclerView.Adapter<LayoutAdapter.MyView>() {

    class MyView(v: View) : RecyclerView.ViewHolder(v) {
        var img: ImageView = v.findViewById(R.id.lay_img)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyView {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_design, parent, false)
        return MyView(view)
    }

    override fun getItemCount(): Int {
        // Throws when data or its townhall list is null, so a model must be set before the list
        // asks for its size.
        return data?.townhall?.size!!
    }

    override fun onBindViewHolder(holder: MyView, position: Int) {
        // Like FavAdapter, this needs a non-null context on every bind, or the !! throws.
        Glide.with(context!!)
            .load(data?.townhall?.get(position)?.main_image)
            .thumbnail(Glide.with(context!!).load(R.drawable.prog)).into(holder.img)
    }
}
