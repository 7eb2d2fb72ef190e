/*
 * Wraps the list of ImageDetail entries that Gson reads from the JSON key Image_detail.
 */
package com.evlelor.layouts.model

import com.google.gson.annotations.SerializedName

data class ImgDetail(
    @SerializedName("Image_detail") val image_detail: List<ImageDetail>
)
