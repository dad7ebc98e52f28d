/*
 * Top-level server reply holding an optional message, the data part and validation errors.
 */
package com.norsaria.jo3aan_delivery.api.base

import com.norsaria.jo3an.api.base.ValidationError

class MainReplay(
    val message: String?,
    val data: DataReplay?,
    val errors: ValidationError

) {

}
