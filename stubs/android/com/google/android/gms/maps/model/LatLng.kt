// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLng. Gson writes it as
// {"latitude":..,"longitude":..}, like the real class.
package com.google.android.gms.maps.model

/**
 * Nothing is clamped or wrapped here, unlike the real LatLng, which limits latitude to ±90 and
 * wraps longitude.
 */
data class LatLng(val latitude: Double, val longitude: Double)
