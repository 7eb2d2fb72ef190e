/*
 * Holds one user image's fields; only like_count and is_liked are var, so just those two can
 * change after construction.
 */
package com.evlelor.layouts.model

data class UserImage(
    val image_id: String,
    val thumb_image: String,
    val comment_count: Int,
    var like_count: Int,
    val name: String,
    var is_liked: String,
    val url_path: String,
    val user_name: String,
    val profile_image: String,
    val approve: String
)
