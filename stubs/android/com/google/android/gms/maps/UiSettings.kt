// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: the settings are only kept.
package com.google.android.gms.maps

class UiSettings {
    var isMapToolbarEnabled = true
    var isCompassEnabled = true
    var isMyLocationButtonEnabled = true
}
