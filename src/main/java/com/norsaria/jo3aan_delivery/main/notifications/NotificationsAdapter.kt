/*
 * Shows a list of notification records in a RecyclerView. onCreateViewHolder inflates an
 * item_notification row, and the view holder finds its title, body and date TextViews.
 * onBindViewHolder copies the record at the same position into them. getItemCount turns a null
 * list into an empty one.
 */
package com.norsaria.jo3aan_delivery.main.notifications

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.main.notifications.modal.NotificationsModal

class NotificationsAdapter(
    private val data: List<NotificationsModal.Data.Notification>?,
    val activity: Activity
) : RecyclerView.Adapter<NotificationsAdapter.NotificationsViewHolder>() {


    /**
     * Looks up the three TextViews once, when the row is created, so each later bind only sets
     * their text.
     */
    class NotificationsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var title: TextView = view.findViewById(R.id.title)
        var body: TextView = view.findViewById(R.id.body)
        var date: TextView = view.findViewById(R.id.my_date)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationsViewHolder {
        return NotificationsViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_notification, parent, false)
        )
    }


    override fun onBindViewHolder(holder: NotificationsViewHolder, position: Int) {
        try {

            val i = data?.get(position)



            holder.title?.text = i?.title
            holder.body?.text = i?.body
            holder.date?.text = i?.created_at

        } catch (ex: Throwable) {

        }
    }


    override fun getItemCount(): Int {
        // A null list gives 0, so no rows are created or bound.
        return data?.size ?: 0
    }

}
