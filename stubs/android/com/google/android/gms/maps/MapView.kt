// Stand-in for Google Maps' com.google.android.gms.maps.MapView (Google Play services is not
// available here): a plain view that draws no tiles and hands out one GoogleMap.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val map = GoogleMap()

    fun onCreate(savedInstanceState: Bundle?) {
    }

    fun onResume() {
    }

    // Like the real map, the callback comes later on the main thread, never inside this call.
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
