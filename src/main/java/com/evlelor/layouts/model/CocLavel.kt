package com.evlelor.layouts.model

import com.google.gson.annotations.SerializedName

/**
 * Gson reads the key "Level" into level, as @SerializedName names it.
 */
data class CocLavel(
    @SerializedName("Level") val level: List<Level>
)
