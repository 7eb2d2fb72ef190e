/*
 * Binds each post of a CommunityArray into a card: profile and thumbnail images via Glide, the
 * user name, the level name, and the like and comment counts. Logged-in state comes from the
 * USER_DATA preferences. When both UUID and ID are present, the like button calls doAddLike and
 * updates the count and icon from the reply; otherwise it shows a login dialog. Tapping the card
 * opens CocLayOutActivity for the post's c_id. Like state lives in locals of each bind that the
 * listeners capture, and the model in data is never written back.
 */
package com.evlelor.layouts.adpter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evlelor.layouts.R
import com.evlelor.layouts.activity.CocLayOutActivity
import com.evlelor.layouts.activity.LoginActivity
import com.evlelor.layouts.api.ApiClient
import com.evlelor.layouts.api.ApiInterface
import com.evlelor.layouts.model.AddLike
import com.evlelor.layouts.model.CommunityArray
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class CommunityAdapter(
    var data: CommunityArray?,
    var context: FragmentActivity?
):RecyclerView.Adapter<CommunityAdapter.MyView>() {


    class MyView(itemView: View) : RecyclerView.ViewHolder(itemView){
        val img:ImageView = itemView.findViewById(R.id.Img_f)
        val pro:CircleImageView = itemView.findViewById(R.id.img_fPro)
        val name:TextView = itemView.findViewById(R.id.txt_fName)
        val level:TextView = itemView.findViewById(R.id.txt_fLavel)
        val like:TextView = itemView.findViewById(R.id.txt_flike)
        val comment:TextView = itemView.findViewById(R.id.txt_fcomment)
        val addLike:ImageView = itemView.findViewById(R.id.btn_flike)
        val imgComment:ImageView = itemView.findViewById(R.id.img_fcomment)
        val lin:CardView = itemView.findViewById(R.id.lin)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyView {
        val design = LayoutInflater.from(parent.context).inflate(R.layout.fav_design, parent, false)
        return MyView(design)
    }

    override fun onBindViewHolder(holder: MyView, position: Int) {

        // A Retrofit client and ApiInterface are obtained on every bind and captured by this row's
        // like listener.
        val retrofit = ApiClient.getClient()
        val apiInterface: ApiInterface? = retrofit?.create(ApiInterface::class.java)
        val shref:SharedPreferences? = context?.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // Missing keys default to empty strings, which the check in the like listener treats as
        // logged out.
        val deviceId = shref?.getString("UUID","")
        val userId = shref?.getString("ID","")
        Glide.with(context!!).load(data?.community?.get(position)
            ?.profile_image).thumbnail(Glide.with(context!!).load(R.drawable.prog)).into(holder.pro)
        Glide.with(context!!).load(data?.community?.get(position)?.thumb_image)
            .thumbnail(Glide.with(context!!).load(R.drawable.prog)).into(holder.img)
        holder.name.text = data?.community?.get(position)?.user_name
        holder.level.text = data?.community?.get(position)?.name
        holder.like.text = data?.community?.get(position)?.like_count
        holder.comment.text = data?.community?.get(position)?.comment_count
        val isLiked = data?.community?.get(position)?.is_liked?.toInt()
        // The parsed like count is the base for local changes; each successful reply moves it by
        // one without rereading the server count.
        var dataCount = data?.community?.get(position)?.like_count!!.toInt()
        // Value sent with the next like request; flips after every successful response
        var likeAction: Int

           // An is_liked value above zero means the user already likes the post, so the first tap
           // must send 0 to remove the like.
           if (isLiked!! > 0) {
               likeAction = 0
               holder.addLike.setImageResource(R.drawable.like)
           }
           else{
                likeAction = 1
               holder.addLike.setImageResource(R.drawable.dislike)
           }

        holder.addLike.setOnClickListener {
            // Both stored ids must be non-empty to send a like; otherwise the login prompt below
            // is shown instead.
            if (userId != "" && deviceId != ""){
                // The post is identified by c_id, and likeAction is sent as the string "0" or "1".
                val call = apiInterface?.doAddLike(data?.community?.get(position)?.c_id,userId, likeAction.toString())
                call?.enqueue(object :Callback<AddLike>{
                    override fun onFailure(call: Call<AddLike>, t: Throwable) {
                        // Also reached from onResponse with an HttpException when a reply has no
                        // body, so error statuses show this toast too.
                        Toast.makeText(context, "Fail" + t.message, Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(call: Call<AddLike>, response: Response<AddLike>) {
                        // An error status has no body and flips nothing. Otherwise a positive
                        // likeAction means the request just answered was a like. The count goes up
                        // by one, and flipping likeAction makes the next tap send the opposite
                        // value.
                        if (response.body() == null) return onFailure(call, HttpException(response))
                        if (likeAction >0){
                            dataCount++
                            holder.like.text = dataCount.toString()
                            holder.addLike.setImageResource(R.drawable.like)
                                likeAction = 0
                        }
                        else {
                            // Example: a liked post with like_count "5" sends "0". On success this
                            // branch drops the count to 4, shows the dislike icon and sets the
                            // next tap to send 1.
                            dataCount--
                            holder.like.text = dataCount.toString()
                            holder.addLike.setImageResource(R.drawable.dislike)
                                likeAction = 1

                        }
                    }

                })
            }
            else{
                // When logged out, this row's comment count and icon are hidden, then
                // pop_up_layout opens as a dialog.
                holder.comment.visibility = View.GONE
                holder.imgComment.visibility = View.GONE
                val dialog = context?.let { Dialog(it) }
                dialog?.setContentView(R.layout.pop_up_layout)
                val layoutParams = WindowManager.LayoutParams()
                // Copies the window's current attributes, then makes the dialog fill the screen,
                // centres it and gives it a transparent background.
                layoutParams.copyFrom(dialog!!.window!!.attributes)
                layoutParams.height=WindowManager.LayoutParams.MATCH_PARENT
                layoutParams.width=WindowManager.LayoutParams.MATCH_PARENT
                layoutParams.gravity= Gravity.CENTER
                dialog.window!!.attributes=layoutParams
                dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                dialog.show()
                val login: Button? = dialog.findViewById(R.id.messageButton)
                val close: ImageView? = dialog.findViewById(R.id.close)
                close?.setOnClickListener { dialog.dismiss() }
                // Login starts LoginActivity with the dialog left open; only the close icon
                // dismisses it.
                login?.setOnClickListener {
                    val intent = Intent(context,LoginActivity::class.java)
                    context?.startActivity(intent)
                }
                dialog.show()

            }
        }
        holder.lin.setOnClickListener {
            val intent = Intent(context,CocLayOutActivity::class.java)
            // Img_Id carries the same c_id that the like request sends.
            intent.putExtra("Img_Id",data?.community?.get(position)?.c_id)
            Log.d("DATA_IMG",data?.community?.get(position)?.c_id.toString())
           context?.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
       // The row count is the size of the community list, so data and that list must be set before
       // binding.
       return data?.community!!.size
    }
}
