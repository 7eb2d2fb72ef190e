/*
 * One favourite entry; unlike CommuniyList, comment_count and like_count are Ints, not Strings.
 */
package com.evlelor.layouts.model

class Favourite(
    val comment_count: Int,
    val id : String,
    val is_liked: String,
    val like_count: Int,
    val name: String,
    val profile_image: String,
    val thumb_image: String,
    val user_name: String
)
