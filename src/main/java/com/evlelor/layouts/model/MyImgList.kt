package com.evlelor.layouts.model

/**
 * Two instances are equal only when their User_image lists match in order.
 */
data class MyImgList(
    val User_image: List<UserImage>
)
