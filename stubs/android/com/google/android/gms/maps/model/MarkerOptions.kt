// Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions: the builder of a
// marker. Icons are not drawn, so the icon is not kept.
package com.google.android.gms.maps.model

class MarkerOptions {
    internal var latLng: LatLng? = null
    internal var titleText: String? = null

    fun position(latlng: LatLng): MarkerOptions {
        latLng = latlng
        return this
    }

    fun icon(iconDescriptor: BitmapDescriptor?): MarkerOptions = this

    fun title(title: String?): MarkerOptions {
        titleText = title
        return this
    }
}
