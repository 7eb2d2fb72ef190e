/*
 * Holds a status code, a message and the returned COC_detail_id string.
 */
package com.evlelor.layouts.model

data class AddImg(
    val status: Int,
    val message: String,
    val COC_detail_id: String)
