/*
 * Holds one image's details; lacking @SerializedName, each property name is matched to its JSON
 * key under Gson's default naming.
 */
package com.evlelor.layouts.model

data class ImageDetail(
    val comment_count: Int,
    val like_count: Int,
    val name: String,
    val discription: String,
    val level_id: String,
    val type_id: String,
    val is_liked: String,
    val url_path: String,
    val image_date: String,
    val user_id: String,
    val i_image: String
)
