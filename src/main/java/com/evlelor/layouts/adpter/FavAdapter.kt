/*
 * Binds a list of favourited items into cards that show a title, a user name, an avatar, a
 * thumbnail and a like count, and lets the user open an item or toggle its like. A card tap does
 * not start anything here: the adapter builds an Intent carrying the item id and hands it to the
 * clicked callback. The like button reads the stored user id and uuid from the USER_DATA
 * preferences. If either is empty it shows a login popup. Otherwise it posts a like request and,
 * when the response has a body, updates the count and icon in place and reports an unlike to the
 * host through disLike.
 */
package com.evlelor.layouts.adpter

import android.app.Dialog
import android.content.Context.MODE_PRIVATE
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
import com.evlelor.layouts.activity.CocLayOutActivity
import com.evlelor.layouts.activity.LoginActivity
import com.evlelor.layouts.api.ApiClient
import com.evlelor.layouts.api.ApiInterface
import com.evlelor.layouts.model.AddLike
import com.evlelor.layouts.model.FavModel
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class FavAdapter(
    var data: FavModel,
    activity: FragmentActivity?,
    var clicked: (Intent) -> Unit,
    var disLike: (pos: Int) -> Unit
) : RecyclerView.Adapter<FavAdapter.MyView>() {

    /**
     * Nullable, yet every bind dereferences it with !!, so the adapter must be given a non-null
     * activity before any row is bound.
     */
    var context = activity

    class MyView(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val img = itemView.findViewById<ImageView>(R.id.Img_f)
        val pro = itemView.findViewById<CircleImageView>(R.id.img_fPro)
        val name = itemView.findViewById<TextView>(R.id.txt_fName)
        val level = itemView.findViewById<TextView>(R.id.txt_fLavel)
        val like = itemView.findViewById<TextView>(R.id.txt_flike)
        val comment = itemView.findViewById<TextView>(R.id.txt_fcomment)
        val addLike = itemView.findViewById<ImageView>(R.id.btn_flike)
        val lin = itemView.findViewById<CardView>(R.id.lin)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyView {
        var view =
            LayoutInflater.from(parent.context).inflate(R.layout.fav_design, parent, false)
        return MyView(view)
    }

    override fun getItemCount(): Int {
        return data.favourite.size
    }

    override fun onBindViewHolder(holder: MyView, position: Int) {

        holder.addLike.setImageResource(R.drawable.like)

        // The level view shows the item's name field, and the name view shows user_name.
        holder.level.text = data.favourite[position].name
        holder.name.text = data.favourite[position].user_name
        // The prog drawable loads as a thumbnail, so it stays visible until the real image
        // arrives.
        Glide.with(context!!).load(data.favourite[position].profile_image)
            .thumbnail(Glide.with(context!!).load(R.drawable.prog)).into(holder.pro)
        Glide.with(context!!).load(data.favourite[position].thumb_image)
            .thumbnail(Glide.with(context!!).load(R.drawable.prog)).into(holder.img)

        holder.lin.setOnClickListener {
            val intent =
                Intent(context, CocLayOutActivity::class.java).apply {
                    putExtra(
                        "Img_Id",
                        this@FavAdapter.data.favourite[position].id
                    )
                }
            // The host decides how to launch CocLayOutActivity; the Img_Id extra holds the id of
            // the item at the position captured when the row was bound.
            clicked(intent)
        }

        var retrofitClient = ApiClient.getClient()
        var apiInterface = retrofitClient?.create(ApiInterface::class.java)


        // These are read once per bind, and a missing key yields an empty string, which the like
        // click treats as not logged in.
        var shared = context?.getSharedPreferences("USER_DATA", MODE_PRIVATE)
        var uuid = shared?.getString("UUID", "")
        var id = shared?.getString("ID", "")

        // Any positive value counts as liked and shows the like drawable.
        var isLiked = data.favourite[position].is_liked.toInt()
        // This local copy is captured by the listener and its callbacks, so the shown count
        // changes without touching data.favourite.
        var likeCount = data.favourite[position].like_count
        holder.like.text = likeCount.toString()


        // Value sent with the next like request: 0 when already liked, 1 otherwise
        var likeAction: Int

        // likeAction flips after each response, so repeated taps alternate like and unlike without
        // rebinding.
        if (isLiked > 0) {
            likeAction = 0
            holder.addLike.setImageResource(R.drawable.like)
        } else {
            likeAction = 1
            holder.addLike.setImageResource(R.drawable.dislike)
        }

        holder.addLike.setOnClickListener {

            if (id == "" || uuid == "") {


                holder.comment.visibility = View.GONE
                // If context is null no dialog is created, and the tap has no visible effect.
                var dialog = context?.let { it1 -> Dialog(it1) }
                dialog?.setContentView(R.layout.pop_up_layout)
                var loginbtn = dialog?.findViewById<Button>(R.id.messageButton)
                var close = dialog?.findViewById<ImageView>(R.id.close)

                close?.setOnClickListener {
                    dialog?.dismiss()
                }

                // Starts LoginActivity but leaves the popup open.
                loginbtn?.setOnClickListener {
                    val intent = Intent(context, LoginActivity::class.java)
                    context?.startActivity(intent)
                }
                dialog?.show()
            } else {
                // Sends the item id, the stored user id and likeAction as text.
                val call = apiInterface?.doAddLike(data.favourite[position].id, id, likeAction.toString())
                call?.enqueue(object : Callback<AddLike?> {
                    // An error status has no body and toggles nothing; any other response
                    // toggles the state.
                    override fun onResponse(call: Call<AddLike?>, response: Response<AddLike?>) {
                        // Wrapping the response in HttpException gives the failure toast the HTTP
                        // status in its message.
                        if (response.body() == null) return onFailure(call, HttpException(response))
                        if (likeAction > 0) {
                            // For example, a count of 5 with likeAction 1 becomes 6, and the next
                            // tap sends 0.
                            likeCount += 1
                            holder.like.text = likeCount.toString()
                            holder.addLike.setImageResource(R.drawable.like)
                            likeAction = 0
                        } else {
                            // Passes the bound position to the host after a successful unlike,
                            // before the local count changes.
                            disLike(position)
                            // Keeps the shown count from going below zero: 3 becomes 2, while 0
                            // stays 0.
                            if (likeCount >= 1) {
                                likeCount -= 1
                                holder.like.text = likeCount.toString()
                            }
                            holder.addLike.setImageResource(R.drawable.dislike)
                            likeAction = 1
                        }
                    }

                    override fun onFailure(call: Call<AddLike?>, t: Throwable) {
                        // Runs for network errors and also for responses without a body that
                        // onResponse routes here.
                        Toast.makeText(context, "Fail" + t.message, Toast.LENGTH_SHORT).show()
                    }

                })
            }
        }

    }
}
