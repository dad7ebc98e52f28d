/*
 * String constants: language codes, the preference key for the stored language, and a success
 * marker.
 */
package com.norsaria.jo3aan_delivery.util

object ConstValue{

    const val LANGUAGE_ARABIC = "ar"

    const val LANGUAGE_ENGLISH = "en"
    const val LANGUAGE_Turkey = "tr"

    const val LANGUAGE_KEY = "LANGUAGE_KEY"

    const val SUCCESS = "success"
}
