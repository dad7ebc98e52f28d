// Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition: the camera's
// target and zoom.
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float)
