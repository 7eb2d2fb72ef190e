package com.evlelor.layouts.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key Townhall is capitalised; @SerializedName keeps it for the townhall field.
 */
data class LayoutModel(
    @SerializedName("Townhall") val townhall: List<Townhall>
)
