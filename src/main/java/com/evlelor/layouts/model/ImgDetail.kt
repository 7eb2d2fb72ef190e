package com.evlelor.layouts.model

/**
 * Equality compares the whole Image_detail list, element by element, in order.
 */
data class ImgDetail(
    val Image_detail: List<ImageDetail>
)
