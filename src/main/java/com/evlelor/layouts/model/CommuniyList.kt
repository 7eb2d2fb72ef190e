/*
 * Holds one community entry; every field, counts and is_liked included, is kept as a String.
 */
package com.evlelor.layouts.model

data class CommuniyList(
    val comment_count: String,
    val like_count: String,
    val c_id: String,
    val name: String,
    val discription: String,
    val is_liked: String,
    val user_name: String,
    val url_path: String,
    val profile_image: String,
    val user_id: String,
    val thumb_image: String)
