/*
 * Shows the levels in a CocLavel model, one row per entry of its level list, each pairing the
 * level image with its name. Images load through Glide with a progress drawable as the thumbnail.
 * A tap builds an Intent for CommunityActivity carrying the level id and the flag, then passes it
 * to the clicked callback.
 */
package com.evlelor.layouts.adpter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evlelor.layouts.R
import com.evlelor.layouts.activity.CommunityActivity
import com.evlelor.layouts.model.CocLavel
import com.google.android.material.imageview.ShapeableImageView

class BuilderBaseAdapter(
    var data: CocLavel?,
    var context: Context?,
    private var flag: String?,
    var clicked: (Intent) -> Unit

):RecyclerView.Adapter<BuilderBaseAdapter.MyView>(){

    class MyView(itemView: View)
        :RecyclerView.ViewHolder(itemView){
        var img:ShapeableImageView = itemView.findViewById(R.id.img)
        var level:TextView = itemView.findViewById(R.id.baseTv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyView {
      val design = LayoutInflater.from(parent.context).inflate(R.layout.item_builder_base_design, parent, false)
        return MyView(design)
    }

    override fun getItemCount(): Int {
        // The row count is the size of the level list, so data and its level list must be set
        // before the adapter is attached.
        return data?.level!!.size
    }

    override fun onBindViewHolder(holder: MyView, position: Int) {
        Glide.with(context!!)
                .load(data?.level?.get(position)?.level_image)
                .thumbnail(Glide.with(context!!).load(R.drawable.prog))
                .into(holder.img)
            holder.level.setText(data?.level?.get(position)?.level_name)
        holder.itemView.setOnClickListener {
            val intent =  Intent(context,CommunityActivity::class.java)
            intent.putExtra("L_id",data?.level!![position].id)
            intent.putExtra("Flag",flag)
            // The adapter only builds the Intent; launching it is left to the clicked callback.
            clicked(intent)
        }
    }
}
