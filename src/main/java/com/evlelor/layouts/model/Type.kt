package com.evlelor.layouts.model

/**
 * Type_name keeps its capital letter; copy() callers must use that exact name.
 */
data class Type(
    val id: String,
    val Type_name: String
)
