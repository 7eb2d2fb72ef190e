/*
 * Binds a MyImgList's user_image entries to fav_design cards in a RecyclerView and loads each
 * profile and thumbnail picture with Glide. Tapping a card builds an Intent for ImgDetailActivity
 * carrying the image id and hands it to the clicked callback, which decides how to launch it.
 * Tapping the like icon reads the USER_DATA preferences. If both ID and UUID are non-empty, it
 * sends a like or unlike request through ApiInterface and, on a non-null reply, updates the shown
 * count, the icon and the model entry. Otherwise it opens a pop-up that leads to LoginActivity.
 */
package com.evlelor.layouts.adpter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evlelor.layouts.R
import com.evlelor.layouts.activity.ImgDetailActivity
import com.evlelor.layouts.activity.LoginActivity
import com.evlelor.layouts.api.ApiClient
import com.evlelor.layouts.api.ApiInterface
import com.evlelor.layouts.model.AddLike
import com.evlelor.layouts.model.MyImgList
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response

/**
 * data is read by index on every bind and is changed in place by like responses; context must be
 * non-null before binding, because the Glide calls assert it.
 */
class MyListAdapter(var data:MyImgList,
                    var context:FragmentActivity?,
                    var clicked:(Intent)->Unit
):RecyclerView.Adapter<MyListAdapter.MyView>() {

    /**
     * Looks up the views of one card once, so that rebinding a recycled holder reuses them.
     */
    class MyView(itemView: View):RecyclerView.ViewHolder(itemView){
        val img=itemView.findViewById<ImageView>(R.id.Img_f)
        val pro=itemView.findViewById<CircleImageView>(R.id.img_fPro)
        val name=itemView.findViewById<TextView>(R.id.txt_fName)
        val level=itemView.findViewById<TextView>(R.id.txt_fLavel)
        val like=itemView.findViewById<TextView>(R.id.txt_flike)
        val comment=itemView.findViewById<TextView>(R.id.txt_fcomment)
        val addLike=itemView.findViewById<ImageView>(R.id.btn_flike)
        val lin=itemView.findViewById<CardView>(R.id.lin)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyView {
        return MyView(LayoutInflater.from(parent.context).inflate(R.layout.fav_design,parent,false))
    }

    override fun getItemCount(): Int {
        // The count follows the user_image size, so an empty list shows no cards.
        return data.user_image.size
    }

    override fun onBindViewHolder(holder: MyView, position: Int) {
        holder.comment.text=data.user_image[position].comment_count.toString()
        holder.like.text=data.user_image[position].like_count.toString()
        // is_liked is compared as text, so any value other than "1", including "0" or an empty
        // string, takes the else branch.
        if (data.user_image[position].is_liked == "1") {
            holder.addLike.setImageResource(R.drawable.dislike)
        } else {
            holder.addLike.setImageResource(R.drawable.like)
        }
        holder.name.text=data.user_image[position].user_name
        holder.level.text=data.user_image[position].name
        // The prog drawable is shown as a thumbnail until the remote image arrives; context!!
        // throws a NullPointerException if the adapter holds a null context.
        Glide.with(context!!).load(data.user_image[position].profile_image)
            .thumbnail(Glide.with(context!!).load(R.drawable.prog))
            .into(holder.pro)
        Glide.with(context!!).load(data.user_image[position].thumb_image)
            .thumbnail(Glide.with(context!!).load(R.drawable.prog))
            .into(holder.img)
        // position is captured at bind time, and that captured index is what the click handler
        // reads.
        holder.lin.setOnClickListener {
            Intent(context,ImgDetailActivity::class.java).apply {
                putExtra("Img_Id",this@MyListAdapter.data.user_image[position].image_id)
            }.also {
                clicked(it)
            }
        }
        // If getClient returns null, apiInterface is null and a logged-in tap sends nothing,
        // because the later calls are null-safe.
        val apiInterface = ApiClient.getClient()?.create(ApiInterface::class.java)
        val Setting = context?.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // A missing key yields an empty string, which the tap handler treats as logged out.
        val uuId=Setting?.getString("UUID","")
        val Id=Setting?.getString("ID","")
        val isLiked = data.user_image[position].is_liked
        // toInt throws a NumberFormatException when is_liked is not numeric, for example an empty
        // string.
        var liked=isLiked.toInt()
        // likecount is a local copy taken at bind time; each answered tap writes it and the new
        // state back to the model, so a rebind starts from them.
        var likecount=data.user_image[position].like_count
        // value sent with the next like request: 1 to like, 0 to remove the like
        var likeAction=if(liked>0){
            holder.addLike.setImageResource(R.drawable.like)
            0
        } else {
            holder.addLike.setImageResource(R.drawable.dislike)
            1
        }
        // likeAction flips after each successful response, so the next tap sends the opposite
        // value. For example, with like_count 5 and likeAction 1, one tap shows 6 and sets
        // likeAction to 0, and a second tap shows 5 again.
        holder.addLike.setOnClickListener {
            // Both stored values must be non-empty before a request is made.
            if(Id!="" && uuId!=""){
                val call = apiInterface?.doAddLike(data.user_image[position].image_id,Id,likeAction.toString())
                call?.enqueue(object :retrofit2.Callback<AddLike>{
                    override fun onResponse(call: Call<AddLike>, response: Response<AddLike>) {
                        // A null body, for example from an error status, is routed to onFailure,
                        // so only the failure toast appears and the count and state stay
                        // unchanged.
                        if (response.body() == null) return onFailure(call, HttpException(response))
                        if(likeAction>0){
                            likecount+=1
                            holder.like.text=likecount.toString()
                            Toast.makeText(context,response.body()!!.message,Toast.LENGTH_LONG).show()
                            holder.addLike.setImageResource(R.drawable.like)
                            likeAction=0
                        }
                        else{
                            likecount-=1
                            holder.like.text=likecount.toString()
                            holder.addLike.setImageResource(R.drawable.dislike)
                            Toast.makeText(context,response.body()!!.message,Toast.LENGTH_LONG).show()
                            likeAction=1
                        }
                        data.user_image[position].like_count=likecount
                        // After a like, likeAction is 0, so is_liked is stored as "1"; after an
                        // unlike it is stored as "0".
                        data.user_image[position].is_liked=if(likeAction>0) "0" else "1"
                    }
                    override fun onFailure(call: Call<AddLike>, t: Throwable) {
                        Toast.makeText(context,"Fail"+t.message,Toast.LENGTH_SHORT).show()
                    }
                })
            }
            else{
                holder.comment.visibility= View.GONE

                // Each logged-out tap builds a new dialog; the dialog is null only when context is
                // null.
                val dialog = context?.let { Dialog(it) }
                dialog?.setContentView(R.layout.pop_up_layout)
                val btn = dialog?.findViewById<Button>(R.id.messageButton)
                val cancel = dialog?.findViewById<ImageView>(R.id.close)
                cancel?.setOnClickListener {
                    dialog?.dismiss()
                }
                btn?.setOnClickListener {
                    // LoginActivity is started from the adapter's context, and the dialog is not
                    // dismissed when this happens.
                    Intent(context,LoginActivity::class.java).also {
                        context?.startActivity(it)
                    }
                }
                dialog?.show()
            }
        }
    }
}
