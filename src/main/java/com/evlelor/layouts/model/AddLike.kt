/*
 * Pairs an integer status with a message; data class equality compares both.
 */
package com.evlelor.layouts.model

data class AddLike(
    val status: Int,
    val message: String
)
