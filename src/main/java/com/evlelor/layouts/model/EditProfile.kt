/*
 * Pairs a status code with a message, matching DeleteImg and AddLike field for field.
 */
package com.evlelor.layouts.model

data class EditProfile(
    val status: Int,
    val message: String
)
