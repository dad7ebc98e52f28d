/*
 * Holds the outcome of a login as plain values: an optional payload, optional validation errors
 * and an optional message. The payload nests a branch, a result string and a user, and the branch
 * nests its categories. Every property is nullable, so callers must null-check each one before
 * use.
 */
package com.norsaria.jo3aan_delivery.accounts.model

import com.norsaria.jo3an.api.base.ValidationError

/**
 * The properties are read-only, so a changed result must be made with the generated copy; equals
 * and hashCode compare all three values.
 */
data class LoginResult(val data: Data?, val errors: ValidationError?, val message: String?) {

    /**
     * result is a String rather than a Boolean or enum, so callers test its text directly.
     */
    data class Data(val branch: Branch?, val result: String?, val user: User?) {
        /**
         * Coordinates, fees, ratings, flags and the daily opening and closing times are all
         * strings, so callers must parse them (latitude to a Double, for example) and handle null
         * or unparsable text.
         */
        data class Branch(
            val accept_bankcard: String?,
            val address: String?,
            val air_conditioning: String?,
            val categories: List<Category>?,
            val phone_number: String?,
            val city: String?,
            val country: String?,
            val cover_image: String?,
            val covered_area_diameter: String?,
            val currency: String?,
            val delivery_fee: String?,
            val delivery_service: String?,
            val delivery_time: String?,
            val description: String?,
            val distance: String?,
            val favorite: String?,
            val fri_closing_time: String?,
            val fri_opening_time: String?,
            val id: String?,
            val internet_service: String?,
            val latitude: String?,
            val logo: String?,
            val longitude: String?,
            val minimun_order: String?,
            val mon_closing_time: String?,
            val mon_opening_time: String?,
            val open: String?,
            val price_per_person_high: String?,
            val price_per_person_low: String?,
            val rating: String?,
            val reservation_service: String?,
            val sat_closing_time: String?,
            val sat_opening_time: String?,
            val short_description: String?,
            val smoking_zone: String?,
            val sun_closing_time: String?,
            val sun_opening_time: String?,
            val thu_closing_time: String?,
            val thu_opening_time: String?,
            val title: String?,
            val tue_closing_time: String?,
            val tue_opening_time: String?,
            val wed_closing_time: String?,
            val wed_opening_time: String?
        ){
            // Each category is an id and title pair; the categories list itself may be null or
            // empty.
            data class Category(val id: String?, val title: String?)

        }

        /**
         * Unlike the other types, User's properties are var, so a held instance, its token for
         * example, can be changed in place, and every reference to that instance sees the change.
         */
        data class User(var city: String?, var country: String?, var email: String?, var id: String?, var image: String?,
                   var name: String?, var online: String?, var phone_number: String?, var rating: String?,
                   var registration_type: String?, var status: String?, var token: String?, var type: String?)


    }
}
