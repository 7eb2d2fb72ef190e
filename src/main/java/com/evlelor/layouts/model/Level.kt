/*
 * Holds one level's id, level_name and level_image, all kept as strings.
 */
package com.evlelor.layouts.model

data class Level(
    val id: String,
    val level_name: String,
    val level_image: String
)
