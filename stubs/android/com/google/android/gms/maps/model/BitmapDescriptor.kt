// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: a marker icon.
// Nothing is drawn here, so it keeps nothing.
package com.google.android.gms.maps.model

class BitmapDescriptor internal constructor()
