// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: where the camera goes.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(internal val target: LatLng, internal val zoom: Float)
