package com.norsaria.jo3an.api.base

/**
 * The server's error codes; each field holds the code for that part of the request or null.
 */
data class ValidationError(
    val global: String?,
    val phone_number: String?,
    val email: String?
)
