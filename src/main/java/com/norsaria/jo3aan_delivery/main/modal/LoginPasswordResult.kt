/*
 * Models a password-login response with a nullable data part holding a result and optional user,
 * plus validation errors and a message, any of which may be absent.
 */
package com.norsaria.jo3aan_delivery.main.modal

import com.norsaria.jo3an.api.base.ValidationError

data class LoginPasswordResult(
    val data: Data?,
    val errors: ValidationError?,
    val message: String?
) {
    data class Data(
        val result: String?,
        val user: User?
    ) {
        /**
         * All user fields are mutable nullable strings defaulting to null, so an empty User can be
         * filled later.
         */
        data class User(
            var city: String? =null,
            var country: String?=null,
            var email: String?=null,
            var id: String?=null,
            var image: String?=null,
            var name: String?=null,
            var online: String?=null,
            var phone_number: String?=null,
            var token: String?=null,
            var type: String?=null
        )
    }
}
