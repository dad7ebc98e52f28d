// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Both methods ignore their argument and need no setup; Google Maps builds the icon from the
 * argument and throws before it is initialised.
 */
object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor()

    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor()
}
