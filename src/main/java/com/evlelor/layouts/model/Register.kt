package com.evlelor.layouts.model

/**
 * The answer of login, register, forgot and change password: id and uuid are set on a successful
 * login or register.
 */
data class Register(
    val status: Int,
    val message: String,
    val id: String,
    val uuid: String
)
