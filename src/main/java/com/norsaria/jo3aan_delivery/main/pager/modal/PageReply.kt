/*
 * Mirrors the page API reply: a status message, optional data holding one Content with title, body
 * and metadata, and optional global error text; every field is nullable.
 */
package com.norsaria.jo3aan_delivery.main.pager.modal

data class PageReply(
    val data: Data?,
    val errors: Errors?,
    val message: String?
) {
    data class Data(
        val content: Content?,
        val result: String?
    ) {
        data class Content(
            val body: String?,
            val created_at: String?,
            val description: String?,
            val id: Int?,
            val image: String?,
            val title: String?
        )
    }

    data class Errors(
        val global: String?
    )
}
