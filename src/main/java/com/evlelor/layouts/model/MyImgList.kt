/*
 * Wraps the list of UserImage entries that Gson reads from the JSON key User_image.
 */
package com.evlelor.layouts.model

import com.google.gson.annotations.SerializedName

data class MyImgList(
    @SerializedName("User_image") val user_image: List<UserImage>
)
