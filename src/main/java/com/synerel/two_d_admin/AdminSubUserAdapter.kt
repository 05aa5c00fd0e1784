/*
 * Binds each AdminSubUser in the given list to an item_admin_sub_user row, showing its ID, name,
 * commission rate and three money amounts, and sends every row's buttons to the six callbacks
 * passed in by the caller. The edit icon opens a two-item popup that calls either onEdit or
 * onDelete, and each of the other four buttons calls one callback directly. The adapter only reads
 * the list and never changes it, so any refresh after a callback is up to the caller.
 */
package com.synerel.two_d_admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.DecimalFormat

/**
 * getItemCount and onBindViewHolder index this list directly, so its size must not change without
 * the adapter being notified.
 */
class AdminSubUserAdapter(
    private val subUserList: List<AdminSubUser>,
    private val onEdit: (AdminSubUser) -> Unit,
    private val onDelete: (AdminSubUser) -> Unit,
    private val onAddVoucher: (AdminSubUser) -> Unit,
    private val onPastVoucher: (AdminSubUser) -> Unit,
    private val onViewNumbers: (AdminSubUser) -> Unit,      // ဂဏန်းများ
    private val onViewVouchers: (AdminSubUser) -> Unit      // ဘောင်ချာ
) : RecyclerView.Adapter<AdminSubUserAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the root's layout params resolve.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_admin_sub_user, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every listener is set again on each bind and replaces the one left by the holder's
        // previous item, so a recycled row never calls back with an old sub-user.
        val subUser = subUserList[position]
        // "#,###" groups thousands and shows no fraction digits, so 1234567 becomes "1,234,567";
        // the grouping sign follows the default locale.
        val df = DecimalFormat("#,###")

        holder.tvId.text = "ID NO: ${subUser.displayId}"
        holder.tvName.text = subUser.username
        holder.tvCommissionRate.text = "${subUser.commissionRate}%"
        holder.tvTotal.text = df.format(subUser.totalSales)
        holder.tvCommissionAmt.text = df.format(subUser.commissionAmount)
        holder.tvNet.text = df.format(subUser.netAmount)

        // Past Button
        holder.btnPast.setOnClickListener { onPastVoucher(subUser) }

        // Edit Button with PopupMenu
        holder.btnEdit.setOnClickListener { view ->
            val popup = PopupMenu(view.context, view)
            // The click handler tells the two items apart only by title, so these strings must
            // match the when branches exactly.
            popup.menu.add("ပြင်ဆင်မည်")
            popup.menu.add("ဖျက်မည်")

            // Returning true marks the click as handled; any other title returns false.
            popup.setOnMenuItemClickListener { item ->
                when (item.title) {
                    "ပြင်ဆင်မည်" -> {
                        onEdit(subUser)
                        true
                    }
                    "ဖျက်မည်" -> {
                        onDelete(subUser)
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }

        // Add Button
        holder.btnAdd.setOnClickListener { onAddVoucher(subUser) }

        // ဂဏန်းများ Button
        holder.btnGanan.setOnClickListener { onViewNumbers(subUser) }

        // ဘောင်ချာ Button
        holder.btnBaungcha.setOnClickListener { onViewVouchers(subUser) }
    }

    override fun getItemCount(): Int = subUserList.size

    /**
     * Views are looked up once per holder, not on each bind; btnGanan and btnBaungcha are
     * TextViews and the other buttons ImageViews, so the layout must use matching types.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvCommissionRate: TextView = view.findViewById(R.id.tvCommissionRate)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvCommissionAmt: TextView = view.findViewById(R.id.tvCommissionAmt)
        val tvNet: TextView = view.findViewById(R.id.tvNet)
        val tvId: TextView = view.findViewById(R.id.tvId)
        val btnPast: ImageView = view.findViewById(R.id.btnPast)
        val btnEdit: ImageView = view.findViewById(R.id.btnEdit)
        val btnAdd: ImageView = view.findViewById(R.id.btnAdd)
        val btnGanan: TextView = view.findViewById(R.id.btnGanan)
        val btnBaungcha: TextView = view.findViewById(R.id.btnBaungcha)
    }
}
