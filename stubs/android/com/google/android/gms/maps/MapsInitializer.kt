// Stand-in for Google Maps' com.google.android.gms.maps.MapsInitializer: there is nothing to
// initialise without Google Play services.
package com.google.android.gms.maps

import android.content.Context

object MapsInitializer {
    fun initialize(context: Context) {
    }
}
