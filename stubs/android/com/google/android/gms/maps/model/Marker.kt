// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker on a GoogleMap.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(
    private val map: GoogleMap,
    val position: LatLng,
    val title: String?
) {
    val snippet: String? = null
    var tag: Any? = null

    fun remove() {
        map.remove(this)
    }
}
