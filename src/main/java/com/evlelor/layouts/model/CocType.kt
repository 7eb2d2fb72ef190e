package com.evlelor.layouts.model

/**
 * Gson would read the key "Type" exactly as the property name is written.
 */
data class CocType(
    val Type: List<Type>
)
