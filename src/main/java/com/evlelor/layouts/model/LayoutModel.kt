package com.evlelor.layouts.model

/**
 * Field name Townhall is capitalised as spelled; renaming it breaks named arguments.
 */
data class LayoutModel(
    val Townhall: List<Townhall>
)
