/*
 * Models a notifications response: a data block, an errors block and a message. Data holds the
 * notification list next to the more_available and result strings. Every field is nullable and
 * mutable, so any part may be absent. NotificationsAdapter shows only title, body and created_at
 * from each Notification.
 */
package com.norsaria.jo3aan_delivery.main.notifications.modal

data class NotificationsModal(
    var data: Data?,
    var errors: Errors?,
    var message: String?
) {
    data class Errors(
        var global: String?
    )

    data class Data(
        var more_available: String?,
        var notifications: List<Notification>?,
        var result: String?
    ) {
        /**
         * Every value is kept as a string, including badge, sound and vibrate. by_user holds a
         * full nested user record next to the plain by_user_id string.
         */
        data class Notification(
            var badge: String?,
            var body: String?,
            var by_user: ByUser?,
            var by_user_id: String?,
            var created_at: String?,
            var entity_id: String?,
            var entity_type: String?,
            var id: String?,
            var sound: String?,
            var sub_type: String?,
            var title: String?,
            var type: String?,
            var vibrate: String?
        ) {
            data class ByUser(
                var city: String?,
                var country: String?,
                var email: String?,
                var id: String?,
                var image: String?,
                var name: String?,
                var online: String?,
                var phone_number: String?,
                var rating: String?,
                var raw_email: String?,
                var registration_type: String?,
                var status: String?,
                var token: String?,
                var type: String?
            )
        }
    }
}
