// Stand-in for the app's PHP backend (the real one cannot be had): the in-memory data of the stand-in
// server (BackendStub) and its endpoints. Every answer is computed from what was posted.
package com.synerel.two_d_admin.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

internal class StubTime(val id: Int, var time: String, var commission: Int, var ratio: Int, var active: Int)
internal class StubUser(val id: Int, var username: String, var password: String, var commission: Int, var compensation: Int, var active: Int)
internal class StubSub(val id: Int, val displayId: Int, val parentId: Int, var username: String, var rate: Int, var active: Int = 1)
internal class StubVoucher(
    val id: Int, val no: Int, val subId: Int, val parentId: Int, val date: String, val sessionId: Int,
    val sessionName: String, val createdAt: String, val items: MutableList<Item>
) {
    val total get() = items.sumOf { it.amount }
}

/** Sums of one user's (or one group's) vouchers after commission and the payout on the winning numbers. */
internal class Account(val total: Long, val commission: Long, val winAmount: Long, val payout: Long) {
    val after get() = total - commission
    val profit get() = after - payout
}

internal class StubDb(private val adminUser: String, private var adminPass: String) {
    val times = mutableListOf<StubTime>()
    val users = mutableListOf<StubUser>()
    val subs = mutableListOf<StubSub>()
    val vouchers = mutableListOf<StubVoucher>()
    val winners = LinkedHashMap<String, String>() // "date|sessionId" -> number
    val messages = mutableListOf<JSONObject>()
    val numberLists = HashMap<String, List<String>>() // "closed_numbers|date|sessionId" -> numbers
    private val lastIds = HashMap<String, Int>() // auto-increment per table

    fun nextId(table: String) = (lastIds[table] ?: 0) + 1
    fun newId(table: String) = nextId(table).also { lastIds[table] = it }
    fun truncate(vararg tables: String) = tables.forEach { lastIds.remove(it) }

    fun time(id: Int) = times.find { it.id == id }
    fun user(id: Int) = users.find { it.id == id } ?: throw Fail("User not found")
    fun sub(id: Int) = subs.find { it.id == id } ?: throw Fail("Sub-user not found")
    fun voucher(id: Int) = vouchers.find { it.id == id } ?: throw Fail("Voucher not found")
    fun winKey(date: String, session: Int) = "$date|$session"

    /** The stored vouchers matching [base] and the request's date, date range and session. */
    fun Req.pick(base: (StubVoucher) -> Boolean = { true }): List<StubVoucher> {
        val date = str("date")
        val session = session()
        val from = str("start_date")
        val to = str("end_date")
        return vouchers.filter { v ->
            base(v) && (date == null || v.date == date) && (session == null || v.sessionId == session) &&
                (from == null || v.date >= from) && (to == null || v.date <= to)
        }
    }

    /** [rate] % commission off the total; payout = amount on each date/session's winning number x that time's ratio. */
    fun account(rate: Int, vs: List<StubVoucher>): Account {
        val total = vs.sumOf { it.total }
        var winAmount = 0L
        var payout = 0L
        vs.groupBy { winKey(it.date, it.sessionId) }.forEach { (key, group) ->
            val number = winners[key] ?: return@forEach
            val amount = group.sumOf { v -> v.items.filter { it.number == number }.sumOf { it.amount } }
            winAmount += amount
            payout += amount * (time(group[0].sessionId)?.ratio ?: 0)
        }
        return Account(total, total * rate / 100, winAmount, payout)
    }

    /** Per-number totals of [vs], sorted by number, with 1-based index and the grand total. */
    fun numbers(vs: List<StubVoucher>): JSONObject {
        val sums = sortedMapOf<String, Long>()
        vs.flatMap { it.items }.forEach { sums[it.number] = (sums[it.number] ?: 0L) + it.amount }
        val data = JSONArray()
        sums.entries.forEachIndexed { i, e -> data.put(JSONObject().put("index", i + 1).put("number", e.key).put("amount", e.value)) }
        return ok().put("data", data).put("grand_total", sums.values.sum()).put("count", sums.size)
    }

    fun timeJson(t: StubTime) = JSONObject().put("id", t.id).put("time", t.time).put("commission", t.commission)
        .put("ratio", t.ratio).put("is_active", t.active)

    fun salesJson(o: JSONObject, total: Long, rate: Int) =
        o.put("total_sales", total).put("commission_amount", total * rate / 100).put("net_amount", total - total * rate / 100)

    fun voucherJson(v: StubVoucher): JSONObject {
        val s = subs.find { it.id == v.subId }
        return JSONObject().put("id", v.id).put("voucher_no", v.no).put("sub_user_id", v.subId)
            .put("sub_user_name", s?.username ?: "").put("sub_user_display_id", s?.displayId ?: 0)
            .put("parent_user_id", v.parentId).put("date", v.date).put("session_id", v.sessionId)
            .put("session_name", v.sessionName).put("total_amount", v.total).put("item_count", v.items.size)
            .put("created_at", v.createdAt)
    }

    fun login(r: Req): JSONObject {
        if (r.need("username") != adminUser || r.need("password") != adminPass) throw Fail("Invalid username or password")
        return ok().put("message", "Login successful").put("username", adminUser)
    }

    fun changePassword(r: Req): JSONObject {
        if (r.need("username") != adminUser) throw Fail("User not found")
        if (r.need("old_password", "current_password") != adminPass) throw Fail("Current password is incorrect")
        adminPass = r.need("new_password")
        return ok().put("message", "Password changed")
    }

    fun saveTime(r: Req, id: Int?): JSONObject {
        val t = if (id == null) {
            StubTime(newId("times"), r.need("time", "name"), r.needInt("commission"), r.needInt("ratio"), r.int("is_active") ?: 1).also { times += it }
        } else {
            (time(id) ?: throw Fail("Time not found")).apply {
                time = r.str("time", "name") ?: time
                commission = r.int("commission") ?: commission
                ratio = r.int("ratio") ?: ratio
                active = r.int("is_active") ?: active
            }
        }
        return ok().put("id", t.id).put("message", "Saved")
    }

    fun saveUser(r: Req, id: Int?): JSONObject {
        val name = if (id == null) r.need("username") else r.str("username")
        if (name != null && users.any { it.username == name && it.id != id }) throw Fail("Username already exists")
        val u = if (id == null) {
            StubUser(newId("users"), name!!, r.need("password"), r.int("commission", "commission_rate") ?: 0,
                r.int("compensation") ?: 0, r.int("is_active") ?: 1).also { users += it }
        } else {
            user(id).apply {
                username = name ?: username
                password = r.str("password") ?: password
                commission = r.int("commission", "commission_rate") ?: commission
                compensation = r.int("compensation") ?: compensation
                active = r.int("is_active") ?: active
            }
        }
        return ok().put("id", u.id).put("message", "Saved")
    }

    fun saveSub(r: Req, id: Int?): JSONObject {
        val rate = if (id == null) r.needInt("commission_rate") else r.int("commission_rate")
        if (rate != null && rate !in 0..100) throw Fail("commission_rate must be between 0 and 100")
        val s = if (id == null) {
            val parent = user(r.needInt("parent_user_id"))
            val display = (subs.filter { it.parentId == parent.id }.maxOfOrNull { it.displayId } ?: 0) + 1
            StubSub(newId("sub_users"), display, parent.id, r.need("username"), rate!!).also { subs += it }
        } else {
            sub(id).apply {
                username = r.str("username") ?: username
                this.rate = rate ?: this.rate
                active = r.int("is_active") ?: active
            }
        }
        return ok().put("id", s.id).put("display_id", s.displayId).put("message", "Saved")
    }

    fun addVoucher(r: Req): JSONObject {
        val s = sub(r.needInt("sub_user_id"))
        val session = r.int("session_id", "time_id", "sales_time_id") ?: 0
        val date = r.str("date") ?: LocalDate.now().toString()
        val no = (vouchers.filter { it.subId == s.id && it.date == date && it.sessionId == session }.maxOfOrNull { it.no } ?: 0) + 1
        val v = StubVoucher(newId("vouchers"), no, s.id, s.parentId, date, session,
            r.str("session_name") ?: time(session)?.time ?: "", now(), r.items().toMutableList())
        vouchers += v
        return ok().put("voucher_id", v.id).put("id", v.id).put("voucher_no", v.no).put("total_amount", v.total)
    }

    fun addVoucherItems(r: Req): JSONObject {
        val v = voucher(r.needInt("voucher_id", "id"))
        v.items += r.items()
        return ok().put("voucher_id", v.id).put("item_count", v.items.size).put("total_amount", v.total)
    }

    fun voucherItems(r: Req): JSONObject {
        val v = voucher(r.needInt("voucher_id", "id"))
        val data = JSONArray()
        v.items.forEach { data.put(JSONObject().put("number", it.number).put("amount", it.amount)) }
        return ok().put("data", data).put("total_amount", v.total).put("voucher_no", v.no)
            .put("sub_user_name", subs.find { it.id == v.subId }?.username ?: "")
    }

    fun deleteUser(id: Int): JSONObject {
        val u = user(id)
        val gone = subs.filter { it.parentId == u.id }.map { it.id }.toSet()
        users -= u
        subs.removeAll { it.id in gone }
        vouchers.removeAll { it.parentId == u.id || it.subId in gone }
        return ok().put("message", "Deleted")
    }

    fun winningNumbers(r: Req): JSONObject {
        val date = r.str("date")
        val session = r.session()
        val rows = winners.entries.map { it.key.split("|") + it.value }
            .filter { (d, s, _) -> (date == null || d == date) && (session == null || s == session.toString()) }
            .map { (d, s, n) -> JSONObject().put("date", d).put("session_id", s.toInt()).put("session_name", time(s.toInt())?.time ?: "").put("number", n) }
        if (session != null) return ok().put("data", rows.firstOrNull() ?: JSONObject.NULL)
        return ok().put("data", JSONArray(rows))
    }

    fun saveWinningNumber(r: Req): JSONObject {
        val key = winKey(r.need("date"), r.needInt("session_id", "time_id", "sales_time_id"))
        if (r.str("action") == "delete") {
            winners.remove(key) ?: throw Fail("No winning number to delete")
            return ok().put("message", "Deleted")
        }
        val number = r.need("number").let { if (it.length == 1) "0$it" else it }
        if (!number.matches(Regex("\\d{2}"))) throw Fail("number must be two digits (00-99)")
        winners[key] = number
        return ok().put("message", "Saved").put("number", number)
    }

    fun numberList(r: Req, list: String, save: Boolean): JSONObject {
        val key = "$list|${r.str("date") ?: ""}|${r.int("session_id", "time_id", "sales_time_id") ?: 0}"
        if (!save) return ok().put("data", JSONArray(numberLists[key] ?: emptyList<String>()))
        val numbers = r.list("numbers").distinct()
        numbers.find { !it.matches(Regex("\\d{2}")) }?.let { throw Fail("Invalid number: $it") }
        numberLists[key] = numbers
        return ok().put("count", numbers.size)
    }

    /** Admin's figures over the request's vouchers, one Account per user (all users, or user_id > 0). */
    fun accounts(r: Req, base: (StubVoucher) -> Boolean = { true }): List<Pair<StubUser, Account>> {
        val only = r.int("user_id")?.takeIf { it > 0 }
        return users.filter { only == null || it.id == only }.map { u -> u to account(u.commission, r.pick { it.parentId == u.id && base(it) }) }
    }

    fun accountSummary(r: Req): JSONObject {
        val session = r.session()
        val day = r.str("date") ?: r.str("start_date")?.takeIf { it == r.str("end_date") }
        val data = JSONArray()
        accounts(r).forEach { (u, a) ->
            val number = if (day != null && session != null) winners[winKey(day, session)] ?: ""
            else r.pick { it.parentId == u.id }.mapNotNull { winners[winKey(it.date, it.sessionId)] }.distinct().joinToString(",")
            data.put(JSONObject().put("user_id", u.id).put("name", u.username).put("commission_rate", u.commission)
                .put("total_amount", a.total).put("commission_amount", a.commission).put("after_commission", a.after)
                .put("winning_number", number).put("winning_amount", a.winAmount).put("winning_payout", a.payout)
                .put("winning_ratio", session?.let { time(it)?.ratio } ?: 0).put("profit_loss", a.profit))
        }
        return ok().put("success", true).put("data", data)
    }

    /** Day rows from start_date to end_date, one entry per sales time: [mine] = all users (my account) or the range shape. */
    fun rangeSummary(r: Req, mine: Boolean): JSONObject {
        val start = parseDate(r.need("start_date"))
        val end = parseDate(r.need("end_date"))
        if (end < start || end > start.plusDays(62)) throw Fail("Invalid date range")
        val rows = JSONArray()
        var total = 0L
        generateSequence(start) { it.plusDays(1) }.takeWhile { it <= end }.forEach { d ->
            val date = d.toString()
            val sessions = JSONArray()
            var dayTotal = 0L
            times.sortedBy { it.id }.forEach { t ->
                val pl = (if (mine) users.map { u -> account(u.commission, vouchers.filter { it.parentId == u.id && it.date == date && it.sessionId == t.id }) }
                else accounts(r) { it.date == date && it.sessionId == t.id }.map { it.second }).sumOf { it.profit }
                dayTotal += pl
                val s = JSONObject().put("session_id", if (mine) t.id.toString() else t.id).put("session_name", t.time)
                if (mine) s.put("summary_profit_loss", pl).put("broker_profit_loss", 0).put("total_profit_loss", pl)
                else s.put("profit_loss", pl).put("winning_number", winners[winKey(date, t.id)] ?: "")
                sessions.put(s)
            }
            total += dayTotal
            rows.put(JSONObject().put("day", d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)).put("date", date)
                .put("sessions", sessions).put(if (mine) "day_profit_loss" else "day_profit", dayTotal))
        }
        val data = JSONObject().put("rows", rows).put("start_date", start.toString()).put("end_date", end.toString())
            .put(if (mine) "total_profit_loss" else "total_profit", total)
        return ok().put("success", true).put("data", data)
    }

    fun adminSummary(r: Req): JSONObject {
        val vs = r.pick()
        val total = vs.sumOf { it.total }
        val commission = vs.groupBy { it.sessionId }.entries.sumOf { (s, g) -> g.sumOf { it.total } * (time(s)?.commission ?: 0) / 100 }
        val rate = r.session()?.let { time(it)?.commission } ?: if (total > 0) (commission * 100 / total).toInt() else 0
        val data = JSONObject().put("total_sales", total).put("commission_rate", rate).put("commission_amount", commission)
            .put("net_amount", total - commission).put("voucher_count", vs.size)
        return ok().put("data", data)
    }

    fun resetAll(): JSONObject {
        users.clear(); subs.clear(); vouchers.clear(); winners.clear(); messages.clear(); numberLists.clear()
        truncate("users", "sub_users", "vouchers", "messages")
        return ok().put("message", "All data reset")
    }

    fun usersJson(r: Req) = JSONArray(users.map { u ->
        salesJson(JSONObject().put("id", u.id).put("username", u.username).put("password", u.password)
            .put("commission", u.commission).put("commission_rate", u.commission).put("compensation", u.compensation)
            .put("is_active", u.active), r.pick { it.parentId == u.id }.sumOf { it.total }, u.commission)
    })

    fun subUsersJson(r: Req): JSONArray {
        val parent = r.int("parent_user_id")
        return JSONArray(subs.filter { parent == null || it.parentId == parent }.map { s ->
            salesJson(JSONObject().put("id", s.id).put("parent_user_id", s.parentId).put("display_id", s.displayId)
                .put("username", s.username).put("commission_rate", s.rate).put("is_active", s.active),
                r.pick { it.subId == s.id }.sumOf { it.total }, s.rate)
        })
    }

    fun deleteSub(id: Int): JSONObject {
        val s = sub(id)
        subs -= s
        vouchers.removeAll { it.subId == s.id }
        return ok().put("message", "Deleted")
    }

    fun sendMessage(r: Req): JSONObject {
        val m = JSONObject().put("id", newId("messages")).put("message", r.need("message")).put("created_at", now())
        messages += m
        return ok().put("id", m.getInt("id")).put("recipients", users.count { it.active == 1 })
    }

    /** The router: endpoint name (/backend/<name>.php) -> its answer; null for an unknown endpoint. */
    fun handle(name: String, r: Req): JSONObject? = when (name) {
        "login" -> login(r)
        "change_password" -> changePassword(r)
        "add_time" -> saveTime(r, null)
        "update_time" -> saveTime(r, r.needInt("id"))
        "get_times", "get_time_settings" -> ok().put("success", true).put("data", JSONArray(times.sortedBy { it.id }.map { timeJson(it) }))
        "add_user" -> saveUser(r, null)
        "update_user" -> saveUser(r, r.needInt("id"))
        "delete_user" -> deleteUser(r.needInt("id", "user_id"))
        "get_next_user_id" -> ok().put("next_id", nextId("users"))
        "get_users" -> ok().put("data", usersJson(r))
        "add_sub_user" -> saveSub(r, null)
        "update_sub_user" -> saveSub(r, r.needInt("id"))
        "delete_sub_user" -> deleteSub(r.needInt("id", "sub_user_id"))
        "get_sub_users" -> ok().put("data", subUsersJson(r))
        "add_voucher" -> addVoucher(r)
        "add_voucher_items" -> addVoucherItems(r)
        "get_vouchers" -> r.needInt("sub_user_id").let { id -> ok().put("data", JSONArray(r.pick { it.subId == id }.map { voucherJson(it) })) }
        "get_user_all_vouchers" -> r.needInt("user_id").let { id -> ok().put("data", JSONArray(r.pick { it.parentId == id }.map { voucherJson(it) })) }
        "get_voucher_items" -> voucherItems(r)
        "delete_voucher" -> ok().put("message", "Deleted").also { vouchers -= voucher(r.needInt("voucher_id", "id")) }
        "get_combined_numbers" -> r.needInt("sub_user_id").let { id -> numbers(r.pick { it.subId == id }) }
        "get_user_all_numbers" -> r.needInt("user_id").let { id -> numbers(r.pick { it.parentId == id }) }
        "get_admin_aggregated_numbers" -> numbers(r.pick())
        "get_admin_summary" -> adminSummary(r)
        "get_account_summary" -> accountSummary(r)
        "get_account_summary_range" -> rangeSummary(r, mine = false)
        "get_my_account_summary" -> rangeSummary(r, mine = true)
        "get_winning_numbers" -> winningNumbers(r)
        "save_winning_number" -> saveWinningNumber(r)
        "get_closed_numbers", "get_front_numbers" -> numberList(r, name.removePrefix("get_"), save = false)
        "save_closed_numbers", "save_front_numbers" -> numberList(r, name.removePrefix("save_"), save = true)
        "reset_list_data" -> ok().put("message", "List data cleared").also { vouchers.clear(); truncate("vouchers") }
        "reset_all_data" -> resetAll()
        "send_admin_message" -> sendMessage(r)
        "update_schema" -> ok().put("message", "Schema is up to date")
        else -> null
    }

    companion object {
        fun ok(): JSONObject = JSONObject().put("status", "success")
        fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        fun parseDate(s: String): LocalDate = try { LocalDate.parse(s) } catch (e: Exception) { throw Fail("Invalid date: $s") }
    }
}
