/*
 * Wraps the list found under key "Community", which @SerializedName maps to community.
 */
package com.evlelor.layouts.model

import com.google.gson.annotations.SerializedName

data class CommunityArray(
    @SerializedName("Community") val community: List<CommuniyList>
)
