package com.evlelor.layouts.model

/**
 * Plain class, not data: equals compares identity, and there is no copy or generated toString.
 */
class FavModel(
    val Favourite: List<Favourite>
)
