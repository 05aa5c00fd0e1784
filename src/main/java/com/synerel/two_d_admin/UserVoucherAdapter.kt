/*
 * Binds a fixed list of UserVoucher items to RecyclerView rows and reports taps through the
 * onClick callback. onCreateViewHolder inflates the row layout and caches its text views in
 * ViewHolder. onBindViewHolder fills those views for a position, splitting createdAt into separate
 * date and time fields. The list is read as given and nothing here signals changes to it.
 */
package com.synerel.two_d_admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

class UserVoucherAdapter(
    private val vouchers: List<UserVoucher>,
    private val onClick: (UserVoucher) -> Unit
) : RecyclerView.Adapter<UserVoucherAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSubUser: TextView = view.findViewById(R.id.tvSubUser)
        val tvVoucherNo: TextView = view.findViewById(R.id.tvVoucherNo)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvItemCount: TextView = view.findViewById(R.id.tvItemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_user_voucher, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val voucher = vouchers[position]
        val df = DecimalFormat("#,###")

        holder.tvSubUser.text = voucher.subUserName
        holder.tvVoucherNo.text = "\u1018\u1031\u102c\u1004\u103a\u1001\u103b\u102c #${voucher.voucherNo}"
        // The pattern rounds the Double to a whole number, e.g. 1500.75 shows as 1,501 Ks.
        holder.tvTotal.text = "${df.format(voucher.totalAmount)} Ks"
        holder.tvItemCount.text = "${voucher.itemCount} items"

        // Parse date and time
        try {
            // createdAt must match yyyy-MM-dd HH:mm:ss. With English AM/PM markers, a time part of
            // 14:05:00 becomes 02:05 PM. If parsing throws, the raw string goes into the date
            // field and the time field is blanked.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = inputFormat.parse(voucher.createdAt)
            val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            val timeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
            holder.tvDate.text = dateFormat.format(date!!)
            holder.tvTime.text = timeFormat.format(date)
        } catch (e: Exception) {
            holder.tvDate.text = voucher.createdAt
            holder.tvTime.text = ""
        }

        // The listener is set again on each bind, so a recycled row reports the voucher it now
        // shows rather than the one it showed before.
        holder.itemView.setOnClickListener { onClick(voucher) }
    }

    override fun getItemCount(): Int = vouchers.size
}
