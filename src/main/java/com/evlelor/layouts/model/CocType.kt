package com.evlelor.layouts.model

import com.google.gson.annotations.SerializedName

/**
 * Gson reads the key "Type" into type, as @SerializedName names it.
 */
data class CocType(
    @SerializedName("Type") val type: List<Type>
)
