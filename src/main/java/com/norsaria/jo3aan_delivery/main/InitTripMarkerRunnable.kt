/*
 * Draws the current trip's orders on the activity's map and wires up the order details panel. run
 * tries to add a marker for each order, tagged with that order, and centres the camera on the
 * centroid of the orders that have an address. It then installs a marker click listener that fills
 * the details panel from the tag and binds the done, call and route buttons. Last, it sets the
 * title from the order count.
 */
package com.norsaria.jo3aan_delivery.main

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.main.modal.OrderList
import com.norsaria.jo3aan_delivery.util.createCustomMarker
import com.norsaria.jo3aan_delivery.util.loadImage

import java.lang.reflect.InvocationTargetException

internal class InitTripMarkerRunnable(private val activity: MainActivity) : Runnable{

    override fun run() {
        // Each marker is added inside the callback that receives its custom bitmap from
        // createCustomMarker.
        activity.tripOrderList?.data?.orders?.forEach{order ->
            createCustomMarker(activity, true, order?.customer?.image ?: "") { bitmap: Bitmap ->
                try{
                    // A null latitude or longitude becomes 0.0, and the order is kept in the
                    // marker tag for the click listener below. If either caught exception is
                    // thrown, only that marker is left out.
                    activity.mMap?.addMarker(MarkerOptions()
                            .position(LatLng(
                                    order?.address?.latitude?.toDouble() ?: 0.0,
                                    order?.address?.longitude?.toDouble() ?: 0.0
                            )
                            )
                            .title(order?.customer?.name).icon(BitmapDescriptorFactory.fromBitmap(bitmap)))?.tag = order
                } catch (e: InvocationTargetException){
                    // marker is skipped
                } catch (e: java.lang.IllegalArgumentException){
                    // marker is skipped
                }
            }
        }

        // Only orders with a non-null address feed the centroid, whereas the marker loop above
        // plots addressless orders at 0.0, 0.0.
        val locations = ArrayList<LatLng>()
        activity.tripOrderList?.data?.orders?.forEach{order ->
            if (order?.address != null)
                locations.add(LatLng(order?.address?.latitude?.toDouble()?:0.0, order?.address?.longitude?.toDouble()?:0.0))
        }

        // Zooms to level 15 on the point computeCentroid returns; with mMap null nothing moves.
        activity.mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(activity.computeCentroid(locations), 15.0f))

        // Returning true consumes the click, so the map skips its default marker behaviour of
        // centring and showing an info window.
        activity.mMap?.setOnMarkerClickListener { marker ->
            activity.findViewById<LinearLayout>(R.id.orderDetails).visibility = View.VISIBLE
            activity.findViewById<ImageView>(R.id.transparent).visibility = View.VISIBLE

            // the order that the clicked marker was placed for
            val singleOrder = marker.tag as OrderList.Data.Order?
            activity.findViewById<TextView>(R.id.customer_name).text = singleOrder?.customer?.name
            activity.findViewById<RoundedImageView>(R.id.customer_image).loadImage(singleOrder?.customer?.image)
            activity.findViewById<TextView>(R.id.total_price).text = singleOrder?.cost
            activity.findViewById<TextView>(R.id.payment_method).text = singleOrder?.payment_method

            // Each address part is empty when null or empty, otherwise its label resource, a colon
            // and the value, so floor 3 yields the floor label followed by :3.
            val building = if(singleOrder?.address?.building.isNullOrEmpty()) "" else activity.resources.getString(R.string.building)+ ":" +singleOrder?.address?.building
            val floor = if (singleOrder?.address?.floor.isNullOrEmpty()) "" else activity.resources.getString(R.string.floor)+":"+singleOrder?.address?.floor
            val apartment = if (singleOrder?.address?.apartment.isNullOrEmpty()) "" else activity.resources.getString(R.string.apartment)+":"+singleOrder?.address?.apartment
            // Concatenation turns a null address or address_description into the text null.
            activity.findViewById<TextView>(R.id.address).text = singleOrder?.address?.address + " \n " + building + " $floor $apartment "+singleOrder?.address?.address_description
            var orders = ""
            // Each dish title gets a leading space, so dishes A and B give " A B", and a null
            // title appears as null.
            singleOrder?.dishes?.forEach{
                orders += " ${it?.dish?.title}"
            }
            // These listeners are replaced on every marker click, so the buttons act on the most
            // recently clicked order.
            activity.findViewById<LinearLayout>(R.id.done).setOnClickListener {
                activity.DeleverOrder(singleOrder?.id ?: "", singleOrder?.payment_method ?: "", marker)
            }
            activity.findViewById<LinearLayout>(R.id.callCustomer).setOnClickListener(activity.CallCustomerClickListener(singleOrder))
            activity.findViewById<LinearLayout>(R.id.route).setOnClickListener {
                // The destination is the order's raw latitude and longitude, opened by whichever
                // app handles ACTION_VIEW for this URI.
                val uri = Uri.parse("http://maps.google.com/maps?daddr="+singleOrder?.address?.latitude+","+singleOrder?.address?.longitude)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                activity.startActivity(intent)
            }
            activity.findViewById<TextView>(R.id.order_detail).text = orders
            activity.findViewById<LinearLayout>(R.id.orderDetails).animate().alpha(1.0f).setDuration(600).start()
            activity.findViewById<ImageView>(R.id.transparent).animate().alpha(1.0f).setDuration(600).start()
            true
        }

        activity.findViewById<ImageView>(R.id.emotion).setImageDrawable(activity.resources.getDrawable(R.drawable.happy))
        // A single order shows the one_an string instead of a number. With a null list the text
        // shows "null".
        val orderCount = if (activity.tripOrderList?.data?.orders?.size == 1) activity.resources.getString(R.string.one_an) else activity.tripOrderList?.data?.orders?.size
        activity.title = activity.resources.getString(R.string.haveOrder)+" $orderCount  "+activity.resources.getString(R.string.orders_in_this_trip)
        activity.findViewById<TextView>(R.id.titleText).text = activity.title
    }
}
