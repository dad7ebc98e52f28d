/*
 * Holds optional phone number and password credentials sent by login.
 */
package com.norsaria.jo3aan_delivery.accounts.model

data class LoginModel(
    val phone_number:String?=null,
    val password:String?=null
)
