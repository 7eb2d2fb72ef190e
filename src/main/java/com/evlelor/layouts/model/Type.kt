package com.evlelor.layouts.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key Type_name keeps its capital letter; @SerializedName maps it to type_name.
 */
data class Type(
    val id: String,
    @SerializedName("Type_name") val type_name: String
)
