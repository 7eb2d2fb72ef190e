/*
 * Holds the "Favourite" list as a MutableList that callers can change in place.
 */
package com.evlelor.layouts.model

import com.google.gson.annotations.SerializedName

class FavModel(
    @SerializedName("Favourite") val favourite: MutableList<Favourite>
)
