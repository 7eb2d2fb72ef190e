/*
 * Holds one Townhall entry's id with its main_image and thumb_image strings.
 */
package com.evlelor.layouts.model

data class Townhall(
    val id: String,
    val main_image: String,
    val thumb_image: String
)
