/*
 * Pairs a driver id with latitude and longitude, all held as nullable strings.
 */
package com.norsaria.jo3aan_delivery.api

data class LocationFromProvider (
    val driver_id: String?,
    val lat: String?,
    val long: String?
)
