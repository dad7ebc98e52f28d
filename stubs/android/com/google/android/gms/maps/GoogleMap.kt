// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (Google Play services is not
// available here): it draws nothing, but keeps its markers, its camera and its marker click
// listener, so a run can read them and tap a marker as a driver would.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap {

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    val uiSettings = UiSettings()
    var isMyLocationEnabled = false
    var mapType = MAP_TYPE_NORMAL

    private val markerList = mutableListOf<Marker>()
    /** The markers now on the map, in the order they were added. */
    val markers: List<Marker> get() = markerList.toList()

    /** Where the camera is; animateCamera moves it at once. */
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set

    private var onMarkerClickListener: OnMarkerClickListener? = null

    /**
     * The zoom limits are ignored in this stub, so any zoom is kept, unlike the real map, which
     * clamps to them.
     */
    fun setMaxZoomPreference(maxZoomPreference: Float) {
    }

    fun setMinZoomPreference(minZoomPreference: Float) {
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
    }

    fun animateCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom)
    }

    fun addMarker(options: MarkerOptions): Marker {
        val position = options.latLng
            ?: throw IllegalArgumentException("latlng cannot be null - a position is required.")
        val marker = Marker(this, position, options.titleText)
        markerList.add(marker)
        return marker
    }

    fun clear() {
        markerList.clear()
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        onMarkerClickListener = listener
    }

    /** Taps a marker that is on the map, as a driver would; gives what the listener returned. */
    fun click(marker: Marker): Boolean =
        marker in markerList && onMarkerClickListener?.onMarkerClick(marker) == true

    internal fun remove(marker: Marker) {
        markerList.remove(marker)
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
    }
}
