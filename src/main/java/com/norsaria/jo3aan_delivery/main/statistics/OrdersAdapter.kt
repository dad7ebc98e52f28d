/*
 * Adapter that shows each transaction as one row with an image, a label, the amount and the
 * creation time. It keeps the list it was given rather than copying it, and a null list yields no
 * rows.
 */
package com.norsaria.jo3aan_delivery.main.statistics

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.main.statistics.modal.StatisticsModal
import com.norsaria.jo3aan_delivery.util.loadImage

class OrdersAdapter(private val data:List<StatisticsModal.Data.Transaction?>?, val activity:Activity) : RecyclerView.Adapter<OrdersAdapter.OrdersAdapterViewHolder>() {

    override fun onBindViewHolder(holder: OrdersAdapterViewHolder, position: Int) {
        // Any exception while binding is ignored, so a recycled row keeps its old values for the
        // fields not yet set when the exception happened.
        try {
            val obj = data?.get(position)

            holder.image.loadImage(obj?.account?.accountable?.image)
            // The label joins type and id with a space, so type ORDER and id 15 give ORDER 15; a
            // null value appears as the text null.
            holder.name.text="${obj?.entity_type} ${obj?.entity_id}"
            holder.price.text= obj?.amount
            holder.myDate.text= obj?.created_at
        }
        catch (_:Throwable){}
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrdersAdapterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false)
        return OrdersAdapterViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }


    /**
     * Looks its four views up once, when the row is created, so binding only sets their contents.
     */
    class OrdersAdapterViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        var image: RoundedImageView = view.findViewById(R.id.image)
        var name: TextView = view.findViewById(R.id.name)
        var price: TextView = view.findViewById(R.id.price)
        var myDate: TextView = view.findViewById(R.id.date)
    }
}
