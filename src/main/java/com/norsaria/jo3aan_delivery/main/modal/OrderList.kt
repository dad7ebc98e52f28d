/*
 * Holds the reply of the orders request: an optional message and validation errors beside the
 * data, whose orders carry customer, delivery address, branch position and dish titles. Only the
 * branch and the address and branch coordinates are declared non-null; every other field may be
 * null and must be checked before use.
 */
package com.norsaria.jo3aan_delivery.main.modal

import com.norsaria.jo3an.api.base.ValidationError

/**
 * Reply of the orders list: the orders with their customer, address, branch and dishes.
 */
data class OrderList(
    val message: String?,
    val errors: ValidationError?,
    val data: Data?
) {
    /**
     * meta and list are typed Any?, so their content is kept without a declared shape.
     */
    data class Data(
        val meta: Any?,
        val list: Any?,
        val orders: MutableList<Order>?
    ) {
        data class Order(
            val id: String?,
            val status: String?,
            val cost: String?,
            val payment_method: String?,
            val customer: Customer?,
            val address: Address?,
            val branch: Branch,
            val dishes: List<DishItem?>?
        ) {
            data class Customer(val name: String?, val image: String?, val phone_number: String?)

            /**
             * latitude and longitude stay strings here; a reader turns them into numbers before
             * placing a marker.
             */
            data class Address(
                val address: String?,
                val address_description: String?,
                val building: String?,
                val floor: String?,
                val apartment: String?,
                val latitude: String,
                val longitude: String
            )

            data class Branch(val latitude: String, val longitude: String)

            /**
             * The dishes list, each entry and each dish's title may all be null.
             */
            data class DishItem(val dish: Dish?)

            data class Dish(val title: String?)
        }
    }
}
