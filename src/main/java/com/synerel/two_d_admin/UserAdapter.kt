/*
 * Shows a list of User rows in a RecyclerView, with id, name, commission rate and sales totals.
 * Row actions go back to the caller through the constructor callbacks: the add icon calls
 * onSubUserClick, and the edit icon opens a popup whose three items call onEdit, onDelete or
 * onToggle. The Akway view opens RangeSummaryActivity itself and passes a date read from shared
 * preferences. The adapter itself never changes the list or its users.
 */
package com.synerel.two_d_admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.content.Context
import android.content.Intent

import androidx.recyclerview.widget.RecyclerView

import java.text.DecimalFormat

/**
 * Rows follow the order of userList, which is read only by index and size.
 */
class UserAdapter(
    private val userList: List<User>,
    private val onToggle: (User, Boolean) -> Unit,
    private val onEdit: (User) -> Unit,
    private val onDelete: (User) -> Unit,
    private val onGananClick: (User) -> Unit = {}, // Default values
    private val onBaungchaClick: (User) -> Unit = {},
    private val onSubUserClick: (User) -> Unit = {}
) : RecyclerView.Adapter<UserAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = userList[position]

        // The format uses grouping and no decimal places, and DecimalFormat rounds half-even by
        // default, so 1234567.6 shows as "1,234,568" and 2.5 shows as "2".
        val df = DecimalFormat("#,###")

        holder.tvId.text = "ID NO: ${user.id}"
        holder.tvName.text = "အမည်: ${user.username}"
        holder.tvCommissionRate.text = "ကော်မရှင်: ${user.commissionRate}%"

        holder.btnAdd.setOnClickListener {
            // The caller receives the whole User, not just its id.
            onSubUserClick(user)
        }

        holder.btnEdit.setOnClickListener { view ->
            val popup = PopupMenu(view.context, view)
            popup.menu.add("\u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1019\u100a\u103a")
            popup.menu.add("\u1016\u103b\u1000\u103a\u1019\u100a\u103a")
            // This runs on each click, so the label follows the captured user's current isActive
            // value.
            val toggleTitle = if (user.isActive) "ပိတ်မည်" else "ဖွင့်မည်"
            popup.menu.add(toggleTitle)

            // Items are matched by exact title text, so a title changed here must also change in
            // the matching branch below. Any other item returns false.
            popup.setOnMenuItemClickListener { item ->
                when (item.title) {
                    "\u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1019\u100a\u103a" -> {
                        onEdit(user)
                        true
                    }
                    "\u1016\u103b\u1000\u103a\u1019\u100a\u103a" -> {
                        onDelete(user)
                        true
                    }
                    toggleTitle -> {
                        // This passes the requested new state. The adapter does not flip isActive
                        // itself, so the row changes only after the caller updates the data.
                        onToggle(user, !user.isActive)
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }

        // Bind Financial Data
        holder.tvTotal.text = df.format(user.totalSales)
        holder.tvCommissionAmt.text = df.format(user.commissionAmount)
        holder.tvNet.text = df.format(user.netAmount)

        // Action Buttons Clicks
        // Ganan and Baungcha buttons are cleared and disabled (only Akway stays active)
        holder.btnGanan.text = ""
        holder.btnGanan.isClickable = false
        // This runs on every bind, so a recycled holder always shows these two views blank and
        // inert.
        holder.btnGanan.setOnClickListener(null)
        
        holder.btnBaungcha.text = ""
        holder.btnBaungcha.isClickable = false
        holder.btnBaungcha.setOnClickListener(null)
        
        holder.btnAkway.setOnClickListener {
            // Open Range Summary Activity
            val intent = Intent(it.context, RangeSummaryActivity::class.java)
            // The receiving activity looks up the user by this id.
            intent.putExtra("user_id", user.id)
            
            // Pass Base Date
            val prefs = it.context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
            val baseDate = prefs.getString("selected_date", null)
            // base_date is added only when a date was saved. Otherwise the extra is absent, not
            // null.
            if (baseDate != null) intent.putExtra("base_date", baseDate)
            
            it.context.startActivity(intent)
        }
    }

    override fun getItemCount() = userList.size

    // Each view is looked up once when the holder is created, then reused on every bind.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val tvName: TextView = view.findViewById(R.id.tvName)

        val tvCommissionRate: TextView = view.findViewById(R.id.tvCommissionRate)

        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvCommissionAmt: TextView = view.findViewById(R.id.tvCommissionAmt)
        val tvNet: TextView = view.findViewById(R.id.tvNet)


        val btnAdd: ImageView = view.findViewById(R.id.btnAdd)
        val btnEdit: ImageView = view.findViewById(R.id.btnEdit)

        val tvId: TextView = view.findViewById(R.id.tvId)
        val btnGanan: TextView = view.findViewById(R.id.btnGanan)
        val btnBaungcha: TextView = view.findViewById(R.id.btnBaungcha)
        val btnAkway: TextView = view.findViewById(R.id.btnAkway)
    }

}
