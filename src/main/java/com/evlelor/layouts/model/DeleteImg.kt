/*
 * Pairs an integer status with a message, the same shape as AddLike.
 */
package com.evlelor.layouts.model

data class DeleteImg(
    val status: Int,
    val message: String
)
