/*
 * Wraps the "Like" list; each nested Like pairs a user_id with its like string.
 */
package com.evlelor.layouts.model

import com.google.gson.annotations.SerializedName

data class DisLike (
    @SerializedName("Like")  val like: List<Like>){

    data class Like(
        @SerializedName( "user_id") val userId: String,
        @SerializedName( "like") val like: String
    )
}
