package com.norsaria.jo3aan_delivery.main

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.norsaria.jo3aan_delivery.LocationService
import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.api.base.MainReplay
import com.norsaria.jo3aan_delivery.main.modal.OrderList
import com.norsaria.jo3aan_delivery.util.dissmisLoading
import com.norsaria.jo3aan_delivery.util.isServiceRunning
import com.norsaria.jo3aan_delivery.util.showToast
import com.norsaria.jo3aan_delivery.util.startCall
import com.orhanobut.hawk.Hawk
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

class MainActivity : BasedActivity(), OnMapReadyCallback {

    /**
     * Handles the reply of the current-orders request and switches the screen between the
     * has-orders and no-orders states.
     */
    inner class GetCurrentDataConsumer(
        private val disposableRef: Ref.ObjectRef<Disposable>
    ) : Consumer<OrderList> {

        @Suppress("DEPRECATION")
        @SuppressLint("SetTextI18n")
        override fun accept(replay: OrderList?) {
            //Todo  when Response Sucessfully
            if (replay?.message.equals("success", true)) {
                //Todo  To Check if there is order for delever
                if ((replay?.data?.orders?.size ?: 0) > 0) {
                    val cardView = findViewById<CardView>(R.id.stat_new_button)
                    cardView.visibility = View.VISIBLE
                    title =
                        getString(R.string.haveOrder).plus(" ")
                            .plus((replay?.data?.orders?.size ?: 1 > 1).let {
                                if (it) getString(R.string.one_an) else replay?.data?.orders?.size
                            }).plus("  ")
                            .plus(getString(R.string.orders))
                    val titleText = findViewById<TextView>(R.id.titleText)
                    titleText.text = title
                    findViewById<ImageView>(R.id.emotion).setImageDrawable(resources.getDrawable(R.drawable.happy))
                    // The button is shown and its listener set only when at least one order
                    // exists, so startTrip never runs on an empty list.
                    findViewById<CardView>(R.id.stat_new_button).setOnClickListener {
                        startTrip()
                    }
                }
                //Todo If There is no Order Show it in Text and move the map to the saved location
                else {
                    title =
                        getString(R.string.haveOrder).plus(" ")
                            .plus((replay?.data?.orders?.size ?: 1 > 1).let {
                                if (it) getString(R.string.one_an) else replay?.data?.orders?.size
                            }).plus("  ")
                            .plus(getString(R.string.orders))
                    val titleText = findViewById<TextView>(R.id.titleText)
                    titleText.text = title
                    findViewById<ImageView>(R.id.emotion).setImageDrawable(resources.getDrawable(R.drawable.sad))
                    // mMap may still be null if the map is not ready yet; in that case the camera
                    // move is skipped.
                    val map = mMap
                    if (map != null)
                        // Zoom 17 centres on the last location saved in Hawk under "Lat" and
                        // "Long"; both keys must hold numbers or the read fails.
                        map.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(
                                    Hawk.get<Number>("Lat").toDouble(),
                                    Hawk.get<Number>("Long").toDouble()
                                ), 17f
                            )
                        )
                }
            }
            //Todo  when Global Error
            else {
                //Todo if Account_does_not_exist
                when {
                    // Any of these global auth errors means the session can no longer be used, so
                    // the user is logged out rather than shown a toast.
                    replay?.errors?.global.equals("this_account_does_not_exist") -> logout()
                    //Todo if User Not Valid
                    replay?.errors?.global.equals("user_not_defined") -> logout()
                    //Todo if Token Invalid
                    replay?.errors?.global.equals("token_invalid") -> logout()
                    //Todo if token_expired
                    replay?.errors?.global.equals("token_expired") -> logout()
                    //Todo if token_not_provided
                    replay?.errors?.global.equals("token_not_provided") -> logout()
                    else -> showToast(this@MainActivity, getString(R.string.someError))
                }
            }
            // Loading is dismissed on every path, success or error, before the subscription is
            // released.
            dissmisLoading(this@MainActivity)
            // The subscription is disposed after one reply, so each load handles exactly one
            // result; the Ref is filled by the caller before a reply can arrive.
            disposableRef.element?.dispose()
        }
    }

    /**
     * Handles the reply of delivering the order with the given id and refreshes the trip markers.
     */
    inner class DeleverOrderConsumer(
        private val id: String?,
        private val disposableRef: Ref.ObjectRef<Disposable>
    ) : Consumer<MainReplay> {
        @SuppressLint("MissingPermission", "NotifyDataSetChanged")
        override fun accept(replay: MainReplay?) {
            //Todo  when Response Sucessfully
            if (replay?.message.equals("success", true)) {
                // Drops every order whose id equals the delivered id; a null id removes only
                // orders whose own id is also null.
                tripOrderList?.data?.orders?.removeAll { return@removeAll it?.id == id }
                // The map and the marker list are cleared together so that initTripMarker rebuilds
                // markers only from the orders that remain.
                mMap?.clear()
                mMarker.clear()
                initTripMarker()
                closeOrder()
                // An empty or null order list counts as no orders left, so tracking stops and the
                // screen reloads to look for new orders.
                if ((tripOrderList?.data?.orders?.size ?: 0) < 1) {
                    //stop Update Location Service when no orders remain
                    if (
                        isServiceRunning(
                            this@MainActivity,
                            LocationService::class.java
                        )
                    )
                        // Stopped only when the service is running, so a repeated delivery result
                        // does not issue a needless stop.
                        stopService(Intent(this@MainActivity, LocationService::class.java))
                    // Reloads the current orders, which swaps the trip view back to the new-order
                    // or no-order state.
                    getCurrentData()
                }
            }
            //Todo  when Global Error
            else {
                //Todo if Account_does_not_exist
                when {
                    replay?.errors?.global.equals("this_account_does_not_exist") -> logout()
                    //Todo if User Not Valid
                    replay?.errors?.global.equals("user_not_defined") -> logout()
                    //Todo if Token Invalid
                    replay?.errors?.global.equals("token_invalid") -> logout()
                    //Todo if token_expired
                    replay?.errors?.global.equals("token_expired") -> logout()
                    //Todo if token_not_provided
                    replay?.errors?.global.equals("token_not_provided") -> logout()
                    //Todo if you_do_not_have_permission_to_do_this
                    replay?.errors?.phone_number.equals("you_do_not_have_permission_to_do_this") -> showToast(
                        this@MainActivity, getString(R.string.you_do_not_have_permission_to_do_this)
                    )
                    //*Error ->the_desired_status_is_either_already_selected_or_not_currently_valid
                    replay?.errors?.phone_number.equals(
                        "the_desired_status_is_either_already_selected_or_not_currently_valid"
                    ) -> showToast(
                        this@MainActivity,
                        getString(R.string.the_desired_status_is_either_already_selected_or_not_currently_valid)
                    )
                    //*Error -> validation_error
                    replay?.errors?.phone_number.equals(
                        "validation_error"
                    ) -> showToast(
                        this@MainActivity,
                        getString(R.string.validation_error)
                    )
                    else -> showToast(this@MainActivity, getString(R.string.someError))
                }
            }
            dissmisLoading(this@MainActivity)
            // Same one-shot rule as the order load: dispose after the first reply.
            disposableRef.element?.dispose()
        }

    }

    inner class CallCustomerClickListener(
        private val item: Ref.ObjectRef<OrderList.Data.Order?>
    ) : View.OnClickListener {
        @SuppressLint("MissingPermission")
        override fun onClick(view: View?) {
            // The button is disabled before dialing so a double tap cannot start two calls.
            findViewById<LinearLayout>(R.id.callCustomer).isEnabled = false
            startCall(
                this@MainActivity,
                item.element?.customer?.phone_number ?: ""
            ) {
                // The callback may arrive off the main thread, so re-enabling is posted to the UI
                // thread.
                runOnUiThread {
                    Handler().postDelayed(
                        {
                            // Re-enabled 750 ms after the call returns, which absorbs taps made
                            // while the dialer opens.
                            findViewById<LinearLayout>(R.id.callCustomer).isEnabled = true
                        },
                        750
                    )
                }
            }
        }
    }

    /**
     * Adds one map marker for an order once its icon bitmap is ready.
     */
    inner class InitTripMarkerAction(
        private val order: OrderList.Data.Order?
    ) :
        Function1<Bitmap, Unit> {

        override fun invoke(bitmap: Bitmap) {
            // The returned marker is kept in mMarker; if mMap is null, null is added to the list.
            mMarker.add(
                mMap?.addMarker(
                    MarkerOptions().icon(
                         BitmapDescriptorFactory.fromBitmap(
                            Bitmap.createBitmap(bitmap)
                        )
                    )
                        .position(
                            LatLng(
                                order?.address?.latitude?.toDouble() ?: 0.0,
                                order?.address?.longitude?.toDouble() ?: 0.0
                            )
                        ))
            )
        }

    }
}
