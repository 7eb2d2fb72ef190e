package com.evlelor.layouts.model

/**
 * Gson would read the key "Level" exactly as the property name is written.
 */
data class CocLavel(
    val Level: List<Level>
)
