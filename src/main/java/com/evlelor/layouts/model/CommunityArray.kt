package com.evlelor.layouts.model

/**
 * Each entry under the Community key becomes one CommuniyList.
 */
data class CommunityArray(
    val Community: List<CommuniyList>
)
