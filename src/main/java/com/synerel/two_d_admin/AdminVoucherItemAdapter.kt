/*
 * Binds each AdminVoucherItem to an item_admin_voucher row and passes taps to the two callbacks
 * the caller supplies, so the adapter itself never opens or deletes a voucher. It keeps the list
 * it is given and reads it on every bind and count.
 */
package com.synerel.two_d_admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat

/** Rows of a sub-user's vouchers: tapping a row opens it, the delete icon asks to delete it. */
class AdminVoucherItemAdapter(
    private val voucherList: List<AdminVoucherItem>,
    private val onItemClick: (AdminVoucherItem) -> Unit,
    private val onDeleteClick: (AdminVoucherItem) -> Unit
) : RecyclerView.Adapter<AdminVoucherItemAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvVoucherNo: TextView = view.findViewById(R.id.tvVoucherNo)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvItemCount: TextView = view.findViewById(R.id.tvItemCount)
        val btnDelete: ImageView = view.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_admin_voucher, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val voucher = voucherList[position]
        val df = DecimalFormat("#,###")

        // %02d pads voucher numbers below 10 with a zero, so 7 shows as #07, while 123 stays #123.
        holder.tvVoucherNo.text = "ဘောင်ချာ #${String.format("%02d", voucher.voucherNo)}"
        holder.tvDate.text = voucher.createdAt
        // "#,###" groups digits in threes, so a total of 1500000 reads 1,500,000 Ks where the
        // locale uses commas.
        holder.tvTotal.text = "${df.format(voucher.totalAmount)} Ks"
        holder.tvItemCount.text = "${voucher.itemCount} items"

        holder.itemView.setOnClickListener { onItemClick(voucher) }
        holder.btnDelete.setOnClickListener { onDeleteClick(voucher) }
    }

    override fun getItemCount(): Int = voucherList.size
}
